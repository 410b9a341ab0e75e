/*
 * Renders the macro as either an anchor or a plain button that takes the reader to a Confluence
 * page, optionally at an anchor on that page. LinkSpec splits the page parameter into a page name
 * and a URL fragment. UrlPageInfoBuilder then turns the page into a URL, using the bootstrap
 * manager and a properties document creator built once in the constructor. The markup is built in
 * one buffer in this order: opening tag, id, classes from CssHandler, styles, link target, title,
 * encoded label and closing tag. The nature parameter picks both the opening and the closing tag,
 * so the two always match.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfo;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfoBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a button.
 */
public class ActionButton extends AbstractHtmlElement {
  // ********************************* Fields *********************************

  /**
   * The name of the parameter to specify the label of the button.
   */
  private static final String PARAM_LABEL = "label";

  /**
   * The name of the parameter to specify the nature of the button: link or
   * button.
   */
  private static final String PARAM_NATURE = "nature";

  /**
   * One nature option is link.
   */
  private static final String PARAM_VALUE_NATURE_LINK = "link";

  /**
   * Both fields are set once in the constructor and are only handed to UrlPageInfoBuilder on each
   * render.
   */
  private final BootstrapManager bootstrapManager;
  private final PropertiesDocumentService creator;

  // ****************************** Initialization ****************************

  public ActionButton(final CoreMacroServices core,
      final BootstrapManager bootstrapManager, final ProjectdocUser user) {
    super(core);
    this.bootstrapManager = bootstrapManager;

    // The arguments are fields inherited from the superclass hierarchy; Java runs super(core)
    // before this assignment.
    this.creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContentNoMetrics,
            storeService);
  }

  // ****************************** Business Methods **************************

  @Override
  public Macro.BodyType getBodyType() {
    // The button takes no body, overriding the rich-text body type declared in
    // AbstractHtmlElement.
    return Macro.BodyType.NONE;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // A page value like "Other Page#Setup" gives page "Other Page" and anchor "Setup", while
    // "#Setup" alone targets the current entity's title through getDefaultTitle. A blank value
    // gives an empty page and no anchor.
    final String linkString = getParameter(parameters, PARAM_PAGE, null);
    final LinkSpec link =
        LinkSpec.fromString(conversionContext, getDefaultTitle(conversionContext), linkString);

    final UrlPageInfoBuilder builder =
        new UrlPageInfoBuilder(bootstrapManager, creator);
    // When calcUrl returns null, the element is rendered with neither href nor onclick.
    final UrlPageInfo urlPageInfo =
        builder.calcUrl(body, conversionContext, link.getPage());

    final String elementId = getElementId(parameters);
    final String styles = getStyles(parameters);
    final String title = getTitle(parameters);

    final String label = getParameter(parameters, PARAM_LABEL, null);

    final StringBuilder buffer = new StringBuilder(256);

    // element
    final String nature = getParameter(parameters, PARAM_NATURE, null);
    // Any nature value other than exactly "link", including null or "Link", renders a button
    // element.
    if (PARAM_VALUE_NATURE_LINK.equals(nature)) {
      buffer.append("<a ");
    } else {
      buffer.append("<button type=\"button\"");
    }

    // attributes
    if (StringUtils.isNotBlank(elementId)) {
      // The id always goes through appendEncodedIdAttribute here; unlike the layout and panel
      // elements, the support-unique-id parameter is not read.
      EncodingUtils.appendEncodedIdAttribute(buffer, conversionContext,
          elementId);
    }
    final CssHandler cssHandler =
        new CssHandler("aui-button action-button projectdoc-button");
    cssHandler.handleCssSelectors(parameters, buffer);
    if (StringUtils.isNotBlank(styles)) {
      EncodingUtils.appendEncodedAttribute(buffer, "style", styles);
    }

    if (urlPageInfo != null) {
      // The anchor from LinkSpec is either empty or the fragment built by HtmlIdContext, so it is
      // appended straight to the page URL.
      final String url = urlPageInfo.getUrl() + link.getAnchor();
      final String encodedUrl = EncodingUtils.encodeHtmlAttributeValue(url);
      if (PARAM_VALUE_NATURE_LINK.equals(nature)) {
        buffer.append(" href=\"" + encodedUrl + "\"");
      } else {
        // A button cannot carry href, so navigation is done with an inline location change. The
        // URL's backslashes and single quotes are script-escaped and then the URL is
        // attribute-encoded before it goes inside the single quotes.
        final String scriptUrl = EncodingUtils.encodeHtmlAttributeValue(StringUtils.replaceEach(
            url, new String[] {"\\", "'"}, new String[] {"\\\\", "\\'"}));
        buffer.append(" onclick=\"location.href='" + scriptUrl + "'\"");
      }
      // The target page's id attribute is added only when a URL could be computed.
      urlPageInfo.renderPageIdAttribute(buffer);
    }
    if (StringUtils.isNotBlank(title)) {
      EncodingUtils.appendEncodedAttribute(buffer, "title", title);
    }
    // The label is HTML-encoded before it becomes the element text.
    buffer.append('>').append(EncodingUtils.htmlEncode(label));
    // Tests the same nature value as the opening tag, so the closing tag matches it.
    if (PARAM_VALUE_NATURE_LINK.equals(nature)) {
      buffer.append("</a>");
    } else {
      buffer.append("</button>");
    }

    return buffer.toString();
  }

  /**
   * Supplies the page for a link string that starts with '#'. An empty string is returned when the
   * context has no entity.
   */
  private String getDefaultTitle(final ConversionContext conversionContext) {
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null) {
      return entity.getTitle();
    }
    return "";
  }
}
