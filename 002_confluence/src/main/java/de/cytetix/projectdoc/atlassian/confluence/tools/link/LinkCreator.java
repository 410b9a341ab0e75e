/*
 * Builds HTML anchors that point at documents. The label is either the given label, HTML-encoded,
 * or the rendered value of the property named at construction. The addLink overloads fill in null
 * for missing CSS classes and label and delegate to the five-argument form, which appends to the
 * caller's buffer and reports whether a link was written; createLink wraps this in a fresh buffer.
 * The href joins the web app context path and the document's URL path through connect. The tooltip
 * helper is given the buffer before the opening tag is closed with '>'.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.link;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class LinkCreator
{
  private final BootstrapManager bootstrapManager;

  private final FragmentRenderer fragmentRenderer;

  private final I18NBean i18n;

  /**
   * Name of the document property whose rendered value is the label when no label is passed.
   */
  private final String propertyName;

  // ****************************** Constructors ******************************

  public LinkCreator(final BootstrapManager bootstrapManager,
      final FragmentRenderer fragmentRenderer, final I18NBean i18n,
      final String propertyName)
  {
    this.bootstrapManager = bootstrapManager;
    this.fragmentRenderer = fragmentRenderer;
    this.i18n = i18n;
    this.propertyName = propertyName;
  }

  // ********************************* Methods ********************************

  public String createLink(final ConversionContext conversionContext,
      final RenderingPropertiesDocument document)
  {
    final StringBuilder buffer = new StringBuilder(128);
    addLink(buffer, conversionContext, document);
    // If the document lacks that property, nothing is appended and an empty string is returned.
    return buffer.toString();
  }

  public boolean addLink(final StringBuilder buffer,
      final ConversionContext conversionContext,
      final RenderingPropertiesDocument document)
  {
    return addLink(buffer, conversionContext, document, null);
  }

  public boolean addLink(final StringBuilder buffer,
      final ConversionContext conversionContext,
      final RenderingPropertiesDocument document,
      @Nullable final String cssClasses)
  {
    return addLink(buffer, conversionContext, document, cssClasses, null);
  }

  public boolean addLink(final StringBuilder buffer,
      final ConversionContext conversionContext,
      final RenderingPropertiesDocument document,
      @Nullable final String cssClasses, @Nullable final String label)
  {
    final String actualLabel;
    if (StringUtils.isBlank(label))
    {
      final DocumentProperty property = document.getProperty(propertyName);
      if (property == null)
      {
        // Returns before anything is appended, so the buffer is left unchanged.
        return false;
      }
      // The rendered value is appended as is, whereas an explicit label is HTML-encoded.
      actualLabel = property.getRenderedValue();
    }
    else
    {
      actualLabel = EncodingUtils.htmlEncode(label);
    }

    final String url = connect(bootstrapManager.getWebAppContextPath(),
        document.getUrlPath());

    buffer.append("<a class=\"projectdoc-namelist");
    if (StringUtils.isNotBlank(cssClasses))
    {
      // Extra classes are attribute-encoded and joined to the fixed projectdoc-namelist class with
      // a single space.
      buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(cssClasses));
    }
    buffer.append("\" href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(url)).append("\" ").append(
            "data-projectdoc-id").append("=\"")
        .append(document.getDocumentId()).append('"');

    final TooltipHelper tooltipHelper =
        new TooltipHelper(i18n, fragmentRenderer);
    tooltipHelper.renderTooltip(TooltipHelper.Buffer.prepender(buffer),
        document.getPropertiesDocument(), conversionContext);

    buffer.append('>');

    buffer.append(actualLabel);
    buffer.append("</a>");

    return true;
  }

  /**
   * Makes the boundary carry one slash when neither, one or both sides have it. "/confluence/"
   * plus "/display/X" and "/confluence" plus "display/X" both give "/confluence/display/X", and an
   * empty base with "x" gives "/x".
   */
  public static String connect(final String baseUrl, final String urlPath)
  {
    if (baseUrl.endsWith("/"))
    {
      if (urlPath.startsWith("/"))
      {
        return baseUrl + urlPath.substring(1);
      }
      return baseUrl + urlPath;
    }

    if (urlPath.startsWith("/"))
    {
      return baseUrl + urlPath;
    }
    return baseUrl + '/' + urlPath;
  }
}
