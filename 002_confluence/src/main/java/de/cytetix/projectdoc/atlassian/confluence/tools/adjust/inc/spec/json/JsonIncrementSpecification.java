/*
 * Jackson-bound root of the JSON configuration, holding the per-doctype entries under specs.
 * getDoctypesAsDo converts each entry, with its function, into a DoctypesIncrementSpecification in
 * order, and add appends entries when a specification is exported.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.json;

import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.DoctypesIncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementFunction;

import java.util.ArrayList;
import java.util.List;

public class JsonIncrementSpecification
{
  // ********************************* Fields *********************************

  private List<JsonDoctypesIncrementSpecification> specs;

  // ********************************* Methods ********************************

  public List<JsonDoctypesIncrementSpecification> getSpecs()
  {
    // A missing list reads as a new empty list that is not stored, so changes to it are lost.
    if (specs != null)
    {
      return specs;
    }
    else
    {
      return new ArrayList<>();
    }
  }

  public void setSpecs(final List<JsonDoctypesIncrementSpecification> doctypes)
  {
    this.specs = doctypes;
  }

  public List<DoctypesIncrementSpecification> getDoctypesAsDo(final DoctypesIncrementSpecification.Factory factory)
  {
    final List<DoctypesIncrementSpecification> doctypesSpecList = new ArrayList<DoctypesIncrementSpecification>();

    // With no specs the result is an empty list, which IncrementSpecification.Factory replaces
    // with one default entry.
    if (specs != null)
    {
      for (final JsonDoctypesIncrementSpecification doctypeSpec : specs)
      {
        final IncrementFunction function = doctypeSpec.getFunctionAsDo(factory.getIncrementFunctionFactory());

        final DoctypesIncrementSpecification current = factory.create(doctypeSpec.getParentDoctypes(),
            doctypeSpec.getParentProperty(), function);
        doctypesSpecList.add(current);
      }
    }
    return doctypesSpecList;
  }

  public void add(final JsonDoctypesIncrementSpecification specification)
  {
    // Created lazily, so a fresh object can be filled through add without calling setSpecs first.
    if (specs == null)
    {
      specs = new ArrayList<>();
    }

    specs.add(specification);
  }

}
