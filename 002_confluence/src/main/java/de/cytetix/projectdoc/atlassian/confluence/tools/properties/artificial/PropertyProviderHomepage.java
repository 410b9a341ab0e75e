package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLink;

/**
 * Adds a label and link to the homepage of the doctype.
 */
final class PropertyProviderHomepage {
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
   * Add an artificial property for the homepage.
   *
   * @param doctypeHomepageService
   *          the doctype and homepage service.
   * @param i18n
   *          the internationalization bean.
   * @param console
   *          the console to evtract the link.
   * @param doctype
   *          the doctype of the ducmente.
   * @param document
   *          the document to extend.
   */
  static void addHomepage(final DoctypeHomepageService doctypeHomepageService,
      final I18NBean i18n, final SpaceAdminConsole console,
      final String doctype, final ProjectdocDocument document) {
    // An author-defined homepage link is kept, and no artificial link is generated.
    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.doctype.homepage.link")) {
      final String propertyName =
          i18n.getText("projectdoc.doctype.common.doctype.homepage.link");
      final HtmlLink link = doctypeHomepageService.createDoctypeHomepageLink(console,
          doctype);
      // Without a link, the doctype name itself is the value; with a link that has no URL, only
      // the label is stored.
      if (link != null) {
        final String homepagelink = link.getUrl();
        if (homepagelink != null) {
          // Three properties are written: the HTML link, a text variant with the label and a
          // normalized variant with the bare URL.
          document.putHtmlArtificial(propertyName, link.getHtml(), link.getLabel());
          document.putPlainArtificialAlreadyEncoded(
              PropertyName.createTextPropertyName(propertyName),
              link.getHtmlEncodedLabel(), link.getLabel());
          document.putPlainArtificial(
              PropertyName.createNormalizedPropertyName(propertyName), homepagelink);
        } else {
          document.putPlainArtificial(propertyName, link.getLabel());
        }
      } else {
        document.putPlainArtificial(propertyName, doctype);
      }
    }
  }
}
