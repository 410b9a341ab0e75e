/*
 * Builds a Confluence storage-format ac:image fragment for an external URL from macro parameters
 * and renders it to output markup through the XhtmlContentHandler given at construction. Optional
 * title, alt, border and width attributes are appended in that fixed order, the URI is written out
 * in its ASCII form, and any rendering failure surfaces as an IllegalArgumentException.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.images;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfluenceImageRenderer
{
  // ********************************** Fields **********************************

  public static final String PARAM_TITLE = "title";
  public static final String PARAM_ALT = "alt";

  private static final String PARAM_WIDTH = "width";
  private static final String PARAM_BORDER = "border";

  /**
   * Renderer used for every fragment; the deprecated constructor supplies it by wrapping a plain
   * XhtmlContent in MetricsWorkaround.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  // ********************************* Methods **********************************

  public ConfluenceImageRenderer(final XhtmlContentHandler xhtmlContent)
  {
    this.xhtmlContentNoMetrics = xhtmlContent;
  }

  /**
   * @deprecated Switch to use {@link #ConfluenceImageRenderer(XhtmlContentHandler)} instead.
   */
  @Deprecated
  public ConfluenceImageRenderer(final XhtmlContent xhtmlContent)
  {
    this(new MetricsWorkaround(xhtmlContent));
  }

  /**
   * Title, alt and width are emitted only when not blank and are HTML-attribute encoded; border is
   * emitted only as true and defaults to false when absent, so the parameters title=Logo and
   * border=false yield an opening tag with ac:title="Logo" and no border attribute.
   */
  public String renderConfluenceImageLink(final Map<String, String> parameters,
      final ConversionContext context, final String uri)
      throws IllegalArgumentException
  {
    final StringBuilder buffer = new StringBuilder(256);

    buffer.append("<ac:image");

    final String title = MacroUtils.getParameter(parameters, PARAM_TITLE, null);
    if (StringUtils.isNotBlank(title))
    {
      buffer.append(" ac:title=\"").append(EncodingUtils.encodeHtmlAttributeValue(title))
          .append("\"");
    }

    final String alt = MacroUtils.getParameter(parameters, PARAM_ALT, null);
    if (StringUtils.isNotBlank(alt))
    {
      buffer.append(" ac:alt=\"").append(EncodingUtils.encodeHtmlAttributeValue(alt)).append("\"");
    }

    final boolean border = MacroUtils.getParameterAsBoolean(parameters, PARAM_BORDER, "false");
    if (border)
    {
      buffer.append(" ac:border=\"true\"");
    }

    final String width = MacroUtils.getParameter(parameters, PARAM_WIDTH, null);
    if (StringUtils.isNotBlank(width))
    {
      buffer.append(" ac:width=\"").append(EncodingUtils.encodeHtmlAttributeValue(width))
          .append("\"");
    }

    final URI uriObject = LinkValidator.create(uri);

    // toASCIIString percent-escapes any non-ASCII characters before the value is attribute-encoded
    // into the ri:url element.
    buffer.append("><ri:url ri:value=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(uriObject.toASCIIString())).append("\"/>");

    buffer.append("</ac:image>");

    final String fragment = buffer.toString();
    final String content;
    try
    {
      content = xhtmlContentNoMetrics.render(fragment, context);
    }
    catch (final Exception e)
    {
      // Any checked or unchecked failure from rendering is rethrown as IllegalArgumentException
      // with the cause kept, so callers handle a single exception type.
      throw new IllegalArgumentException("Cannot render.", e);
    }
    return content;
  }
}
