/*
 * Pairs a templated property with its text counterpart for indexing, swapping their values. The
 * rendered entry keeps the original name but carries the text property's value, and the text entry
 * carries the text name over the original property's value.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import javax.annotation.Nullable;

/**
 * Helper class to indicate a templated property or one of its generated
 * versions.
 */
public final class TemplatedPropertyHelper {
  private final DocumentProperty renderedTemplateProperty;

  @Nullable
  private final DocumentProperty textTemplateProperty;

  private TemplatedPropertyHelper(
      final DocumentProperty renderedTemplateProperty,
      @Nullable final DocumentProperty textTemplateProperty) {
    this.renderedTemplateProperty = renderedTemplateProperty;
    this.textTemplateProperty = textTemplateProperty;
  }

  public static TemplatedPropertyHelper create(
      final ProjectdocDocument projectdocDocument,
      final DocumentProperty property) {
    final String propertyName = property.getName();
    // A property without a template, or whose text counterpart is missing, falls through to a
    // helper with no text property, so isTemplatedProperty is false.
    if (hasTemplate(property)) {
      final String textPropertyName =
          PropertyName.createTextPropertyName(propertyName);
      final DocumentProperty textTemplateProperty =
          projectdocDocument.getProperty(textPropertyName);

      if (textTemplateProperty != null) {
        return new TemplatedPropertyHelper(DocumentProperty.wrapWithNewName(
            property.getName(), textTemplateProperty),
            DocumentProperty.wrapWithNewName(textPropertyName, property));
      }
    }

    return new TemplatedPropertyHelper(property, null);
  }

  public static boolean hasTemplate(final DocumentProperty property) {
    final DocumentPropertyValue propertyValue = property.getValue();
    final String originalValue = propertyValue.getOriginalValue();
    return isTemplateValue(originalValue);
  }

  /**
   * Both macro names must appear in the unrendered value; a null value counts as no template.
   */
  public static boolean isTemplateValue(final String originalValue) {
    return originalValue != null
        && originalValue
            .contains("ac:name=\"projectdoc-name-list\"")
        && originalValue
            .contains("ac:name=\"properties-display-template\"");
  }

  public DocumentProperty getRenderedTemplateProperty() {
    return renderedTemplateProperty;
  }

  @Nullable
  public DocumentProperty getTextTemplateProperty() {
    return textTemplateProperty;
  }

  public boolean isTemplatedProperty() {
    return textTemplateProperty != null;
  }
}
