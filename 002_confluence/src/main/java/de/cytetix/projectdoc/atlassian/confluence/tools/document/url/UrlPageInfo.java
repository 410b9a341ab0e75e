/*
 * Holds a link target for writing the start tag of an HTML anchor, optionally tagged with a page
 * id. The one-argument constructor makes the URL itself the text to show and sets no id. The
 * constructor that takes an id keeps the caller's text, and a non-null id adds a
 * data-projectdoc-id attribute.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.url;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

public class UrlPageInfo {
  private final ConversionContext conversionContext;
  private final String url;
  private final Long pageId;
  private final boolean urlIsContent;

  public UrlPageInfo(ConversionContext conversionContext, String url) {
    this(conversionContext, url, null, true);
  }

  public UrlPageInfo(ConversionContext conversionContext, String url, Long pageId) {
    this(conversionContext, url, pageId, false);
  }

  private UrlPageInfo(ConversionContext conversionContext, String url, Long pageId,
      boolean urlIsContent) {
    this.conversionContext = conversionContext;
    this.url = url;
    this.pageId = pageId;
    this.urlIsContent = urlIsContent;
  }

  public String getUrl() {
    return url;
  }

  private boolean referencesPage() {
    return pageId != null;
  }

  /**
   * Gives the URL when the object was built without a page id, otherwise the given content.
   */
  public String render(String content) {
    return urlIsContent ? url : content;
  }

  /**
   * Appends the HTML-attribute-encoded href, then the optional id attribute, then TooltipHelper
   * output under an id newly generated by the page context, then the closing '>'. The anchor
   * element is left open for the caller to finish.
   */
  public StringBuilder renderLinkStart(StringBuilder buffer, String tooltip) {
    buffer.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(url)).append("\"");

    renderPageIdAttribute(buffer);

    final String uniqueHtmlId =
        conversionContext.getPageContext().getElementIdCreator().generateId();

    TooltipHelper.renderTooltip(uniqueHtmlId, TooltipHelper.Buffer.prepender(buffer), tooltip);

    buffer.append('>');

    return buffer;
  }

  public StringBuilder renderPageIdAttribute(StringBuilder buffer) {
    if (referencesPage()) {
      buffer.append(' ').append("data-projectdoc-id").append("=\"").append(pageId)
          .append('"');
    }

    return buffer;
  }

  public StringBuilder renderLinkStart() {
    final StringBuilder buffer = new StringBuilder(64);
    return renderLinkStart(buffer, null);
  }
}
