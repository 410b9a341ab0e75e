package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import javax.annotation.Nullable;

/**
 * Provides an artificial property for the name of the current document.
 */
final class PropertyProviderDocumentName {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Adds the default name to the document if set in the doctype metadata.
   * <p>
   * The default name is only used, if the document does not define the name
   * property, or the name property is blank and the {@code delegate} control is
   * not set. Without a console the display title of the document is used.
   * </p>
   * 
   * @param i18n
   *          the internationalization bean.
   * @param console
   *          the doctype metadata with common properties and defaults.
   * @param confluenceDocument
   *          the system specific document.
   * @param document
   *          the document to inspect.
   */
  static void adjustNameWithDefault(final I18NBean i18n,
      final @Nullable SpaceAdminConsole console,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument document) {
    // Name properties are looked up by their localized key, so the check below depends on the
    // bean's locale.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final DocumentProperty defaultNameProperty = document.getProperty(nameName);

    // A blank name that delegates to another document is kept as it is, because its value comes
    // from that delegate.
    if (defaultNameProperty == null || (defaultNameProperty.isBlankOriginal()
        && !defaultNameProperty.hasControl("delegate"))) {
      // A console lets the handler apply the doctype's default name; otherwise the page title,
      // HTML-encoded, is the fallback.
      if (console != null) {
        final DefaultNameHandler handler =
            new DefaultNameHandler(console, i18n, confluenceDocument, document);
        handler.adjustNameWithDefault();
      } else {
        final String title = EncodingUtils.htmlEncode(confluenceDocument.getDisplayTitle());
        // The value is stored as plain text, so the title is encoded here first.
        document.putPlainArtificial(nameName, title);
      }
    }
  }
}
