/*
 * Merges several selected properties into one compound document property under a single name.
 * build feeds the DocumentProperty of each selected property into a CompoundPropertyCollector in
 * list order, and the collector creates the result. The two private old methods take a
 * split-and-join approach. One breaks a property's original and rendered values into elements
 * according to its controls. The other sorts the rendered elements and joins both collections into
 * comma-separated text.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class CompoundPropertyBuilder
{
  // ********************************* Fields *********************************

  private final boolean removeDuplicates;

  private final String propertyName;

  private final List<SelectedPropertyPath.SelectedRenderedProperty> properties;

  // ***************************** Initialization *****************************

  public CompoundPropertyBuilder(final boolean removeDuplicates,
      final String propertyName,
      final List<SelectedPropertyPath.SelectedRenderedProperty> properties)
  {
    this.removeDuplicates = removeDuplicates;
    this.propertyName = propertyName;
    this.properties = properties;
  }

  // ******************************* Methods **********************************

  public DocumentProperty build()
  {
    final CompoundPropertyCollector collector = new CompoundPropertyCollector();
    // Values reach the collector in the order of the given list.
    for (final SelectedPropertyPath.SelectedRenderedProperty property : properties)
    {
      final DocumentProperty documentProperty = property.getProperty();
      collector.add(documentProperty);
    }

    return collector.create(propertyName);
  }

  private DocumentProperty old(final Collection<String> originalValues,
      final Collection<String> renderedValues)
  {
    // Only List inputs are sorted, and they are sorted in place, so the caller's list changes too.
    // Other collections keep their own iteration order.
    if (renderedValues instanceof List)
    {
      Collections.sort((List<String>) renderedValues);
    }

    // Both collections are joined with Utils.toCommaCollection into one fake value, which
    // createProperty wraps under propertyName.
    final DocumentPropertyValue propertyValue = DocumentPropertyValue.fake(
        Utils.toCommaCollection(originalValues),
        Utils.toCommaCollection(renderedValues));
    final DocumentProperty documentProperty = DocumentProperty
        .createProperty(propertyName, propertyValue);
    return documentProperty;
  }

  private void old(final Collection<String> originalValues,
      final Collection<String> renderedValues,
      final DocumentProperty documentProperty)
  {
    // A property that has the is-single-value control is added whole, even if its text contains
    // separators or list items.
    final boolean isSingleValue = documentProperty.hasControl("is-single-value");

    final String original = documentProperty.getOriginalValue();
    final String rendered = documentProperty.getRenderedValue();

    if (isSingleValue)
    {
      originalValues.add(original);
      renderedValues.add(rendered);
    }
    else
    {
      final String valueSeparator = documentProperty
          .getControlValue("value-separator");

      if (StringUtils.isNotBlank(valueSeparator))
      {
        // Only the first character of the control value is used, so a value of "; " splits on ';'.
        final char separatorChar = valueSeparator.charAt(0);

        final String[] elements = Utils.splitByChar(original, separatorChar);
        // If splitting yields no elements, the whole original text is added instead, so this
        // property still contributes an original value.
        if (elements.length > 0)
        {
          for (final String element : elements)
          {
            originalValues.add(element);
          }
        }
        else
        {
          originalValues.add(original);
        }

        for (final String element : Utils.splitByChar(rendered, separatorChar))
        {
          renderedValues.add(element);
        }
      }
      else
      {
        // With no separator control, the HTML list items in the rendered value decide the split.
        // The original value falls back to its whole text when it has no list items of its own.
        final List<String> renderedLiElements = HtmlUtils.splitList(rendered);
        if (!renderedLiElements.isEmpty())
        {
          final List<String> orginalLiElements = HtmlUtils.splitList(original);
          if (!orginalLiElements.isEmpty())
          {
            originalValues.addAll(orginalLiElements);
          }
          else
          {
            originalValues.add(original);
          }
          renderedValues.addAll(renderedLiElements);
        }
        else
        { // fall back on comma separators
          // The rendered value has no list items, so both values are split on commas.
          for (final String element : Utils.splitByComma(original))
          {
            originalValues.add(element);
          }

          for (final String element : Utils.splitByComma(rendered))
          {
            renderedValues.add(element);
          }
        }
      }
    }
  }

  // --------------------------------------------------------------------------
}
