package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the value for the identifying properties for the document details.
 */
final class PropertyProviderIdentifyingProperties {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final I18NBean i18n;

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  /**
   * Creates the provider.
   *
   * @param i18n
   *          the internationalization bean.
   */
  PropertyProviderIdentifyingProperties(final I18NBean i18n) {
    this.i18n = i18n;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Add the values for the identifying properties for the current document.
   * 
   * @param document
   *          the document to extend.
   */
  void addDocumentIdentifiers(final ProjectdocDocument document) {
    // The values are stored under the message keys, not the translated names, so readers can find
    // them whatever the locale.
    addIdentifyingProperty(document, "projectdoc.doctype.common.spaceKey");
    addIdentifyingProperty(document, "projectdoc.doctype.common.title");
    addIdentifyingProperty(document, "projectdoc.doctype.common.doctype");
    addIdentifyingProperty(document, "projectdoc.doctype.common.name");
    addIdentifyingProperty(document, "projectdoc.doctype.common.shortName");
    addIdentifyingProperty(document, "projectdoc.doctype.common.identifier");
  }

  private void addIdentifyingProperty(final ProjectdocDocument document,
      final String propertyKey) {
    // The property may be missing; the static getter is used here, which appears to accept a null
    // property, and only non-blank values are copied.
    final DocumentProperty property = document.getProperty(i18n.getText(propertyKey));
    final String normalizedRenderedValue =
        DocumentProperty.getNormalizedRenderedValue(property);
    if (StringUtils.isNotBlank(normalizedRenderedValue)) {
      document.putPlainArtificial(propertyKey, normalizedRenderedValue);
    }
  }
}
