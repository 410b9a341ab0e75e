package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds doctype metdata.
 */
final class PropertyProviderDoctypeMetadata {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * The logger to use.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertyProviderDoctypeMetadata.class);

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Add artificial properties from the doctype metadata to the properties.
   *
   * @param i18n
   *          the internationalization bean.
   * @param confluenceDocument
   *          the system specific document.
   * @param document
   *          the properties document to inspect.
   * @param doctype
   *          the doctype of the current document.
   * @param doctypeMetadata
   *          the properties of the doctype.
   */
  static void addDoctypeMetadata(final I18NBean i18n,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument document, final String doctype,
      final ProjectdocDoctype doctypeMetadata) {
    // Without doctype metadata nothing is added; the method only logs at debug level and leaves
    // the document unchanged.
    if (doctypeMetadata != null) {
      for (final Map.Entry<String, String> metadata : doctypeMetadata
          .getDoctypeMetadata().entrySet()) {
        final String name = metadata.getKey();
        // Metadata keys are translated first, so the existence check and the stored property both
        // use the localized name.
        final String translatedName = AbstractPropertyProvider.translate(i18n, name);
        // A property already on the document, artificial or not, always wins over the doctype
        // default; the first value stored is kept.
        if (!document.hasProperty(translatedName)) {
          document.putPlainArtificial(translatedName, metadata.getValue());
        }
      }
    } else if (LOG.isDebugEnabled()) {
      // The document ID and space key are logged so a missing doctype definition can be traced to
      // the page that referenced it.
      LOG.debug(
          "Cannot find doctype metadata for doctype '{}', document '{}' in space '{}' for document '{}'. Skipping ...",
          doctype, document.getConfluenceDocumentId(), confluenceDocument.getSpaceKey(),
          confluenceDocument.getId());
    }
  }
}
