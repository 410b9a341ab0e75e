/*
 * Jackson-bound form of one per-doctype increment entry: the parent doctypes it applies to, a
 * parent property name and a nested function specification. The mapper fills it through the
 * setters and the no-argument constructor, and getFunctionAsDo turns the nested part into an
 * IncrementFunction through the given factory.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.json;

import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementFunction;

import java.util.ArrayList;
import java.util.List;

public class JsonDoctypesIncrementSpecification
{
  // ********************************* Fields *********************************

  private List<String> parentDoctypes;

  private String parentProperty;

  private JsonIncrementFunctionSpecification function;

  // ****************************** Initializer *******************************

  public JsonDoctypesIncrementSpecification(final List<String> doctypes, final String parentPropertyName,
      final JsonIncrementFunctionSpecification function)
  {
    parentDoctypes = doctypes;
    parentProperty = parentPropertyName;
    this.function = function;
  }

  public JsonDoctypesIncrementSpecification()
  {
    // used for JSON deserialization
  }

  // ********************************* Methods ********************************

  public List<String> getParentDoctypes()
  {
    // A missing list reads as a new empty list that is not stored, so adding to the returned list
    // does not change this object.
    if (parentDoctypes != null)
    {
      return parentDoctypes;
    }
    else
    {
      return new ArrayList<>();
    }
  }

  public void setParentDoctypes(final List<String> parentDoctypes)
  {
    this.parentDoctypes = parentDoctypes;
  }

  public String getParentProperty()
  {
    return parentProperty;
  }

  public void setParentProperty(final String parentProperty)
  {
    this.parentProperty = parentProperty;
  }

  public JsonIncrementFunctionSpecification getFunction()
  {
    return function;
  }

  public void setFunction(final JsonIncrementFunctionSpecification function)
  {
    this.function = function;
  }

  public IncrementFunction getFunctionAsDo(final IncrementFunction.Factory factory)
  {
    // Needs function to be set; its format and increment are passed to the factory unchanged.
    final IncrementFunction current = factory.create(function.getFormat(), function.getIncrement());
    return current;
  }

}
