/*
 * Gathers metadata about the document's own properties into up to four artificial properties:
 * property names, property values, control names and control values. Properties whose names are in
 * the doctype's reject set are skipped. Each collection is a TreeSet, so entries end up sorted and
 * free of duplicates before being joined with Utils.toCommaCollection. The whole step is skipped
 * when the property-names property already exists. Each of the four properties is written only
 * when its set is non-empty.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a property about all property names.
 */
final class PropertyProviderPropertyNames
{

  // ********************************* Methods ********************************

  /**
   * Adds a property with all property names. The property name is taken from
   * the localization.
   * 
   * @param i18n the localization bean.
   * @param document where to add the property names to.
   */
  static void addPropertyNames(final I18NBean i18n,
      final ProjectdocDocument document)
  {
    final String propertyNamesName =
        i18n.getText("projectdoc.doctype.common.metadata.propertyNames");

    // The reject set is built before the existence check, so it is built even when nothing is
    // added.
    final Set<String> rejectPropertyNames =
        Doctype.createRejectPropertyNames(i18n);

    // Once the names property exists, later calls add nothing, including values and controls.
    if (!document.hasProperty(propertyNamesName))
    {
      // Natural String order sorts the entries, and equal entries collapse: two properties both
      // valued "A" give one "A".
      final Set<String> names = new TreeSet<String>();
      final Set<String> controlNames = new TreeSet<String>();
      final Set<String> controlValues = new TreeSet<String>();
      final Set<String> values = new TreeSet<String>();
      for (final DocumentProperty property : document.getProperties())
      {
        final String name = property.getName();
        if (!rejectPropertyNames.contains(name))
        {
          names.add(name);
          // Controls are gathered for each non-rejected property, even when its value is blank.
          handlePropertyControl(controlNames, controlValues, property);

          final String value = property.getNormalizedRenderedValue();
          if (StringUtils.isNotBlank(value))
          {
            if (!property.hasControl("is-single-value"))
            {
              for (final String item : property.splitToElements(value))
              {
                // Each split element is HTML-decoded, so plain text goes into the set.
                values.add(EncodingUtils.htmlDecode(item));
              }
            }
            else
            {
              // Commas become slashes so the later comma join cannot split a single value; "Smith,
              // John" becomes "Smith/ John".
              final String normalized = value.replace(',', '/');
              values.add(EncodingUtils.htmlDecode(normalized));
            }
          }
        }
      }
      if (!names.isEmpty())
      {
        document.putPlainArtificial(propertyNamesName,
            Utils.toCommaCollection(names));
      }

      if (!values.isEmpty())
      {
        final String propertyValuesName = i18n
            .getText("projectdoc.doctype.common.metadata.propertyValues");
        document.putPlainArtificial(propertyValuesName,
            Utils.toCommaCollection(values));
      }

      if (!controlNames.isEmpty())
      {
        final String propertyControlsName =
            i18n.getText(
                "projectdoc.doctype.common.metadata.propertyControlNames");
        document.putPlainArtificial(propertyControlsName,
            Utils.toCommaCollection(controlNames));
      }

      if (!controlValues.isEmpty())
      {
        final String propertyControlValuesName =
            i18n.getText(
                "projectdoc.doctype.common.metadata.propertyControlValues");
        document.putPlainArtificial(propertyControlValuesName,
            Utils.toCommaCollection(controlValues));
      }
    }
  }

  /**
   * Adds information about the controls of a properties into the set of
   * controls.
   * 
   * @param controlNames all property control names.
   * @param controlValues all property control values.
   * @param property the property to parse.
   */
  private static void handlePropertyControl(final Set<String> controlNames,
      final Set<String> controlValues, final DocumentProperty property)
  {
    // Mapped controls have a key and a value; both kinds of control add their names to
    // controlNames.
    final PropertyControls.ReadOnlyControls controls = property.getControls();
    final Map<String, String> mappedControls = controls.getMappedControls();
    for (final Map.Entry<String, String> control : mappedControls.entrySet())
    {
      controlNames.add(control.getKey());
      final String value = control.getValue();
      // Only non-blank mapped values are kept; a control mapped to blank adds its name alone.
      if (StringUtils.isNotBlank(value))
      {
        controlValues.add(value);
      }
    }
    // Plain controls have no value, so they add only to the names.
    for (final String control : controls.getControls())
    {
      controlNames.add(control);
    }
  }
}
