/*
 * Base for renderers that show an HTML fieldset, in place of transcluded content, noting that
 * transclusion is disabled. Subclasses build the markup in render, wrapping their content between
 * renderBoxStart and renderBoxEnd. They use renderLink to point at the transcluded page or at a
 * fragment on it.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpace;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the markers in a transclusion-restricted context.
 */
public abstract class SubstitutionRenderer
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  protected final BootstrapManager bootstrapManager;

  protected final I18NBean i18n;

  // ****************************** Initialization ****************************

  protected SubstitutionRenderer(final BootstrapManager bootstrapManager,
      final I18NBean i18n)
  {
    this.bootstrapManager = bootstrapManager;
    this.i18n = i18n;
  }

  // ********************************* Methods ********************************

  // --- render ---------------------------------------------------------------

  public abstract String render(ConversionContext conversionContext,
      ProjectdocMacroContext macroContext,
      TransclusionMarkers idMarkers, TransclusionMarkers tagMarkers,
      Page transcludedPage);

  /**
   * Opens the fieldset and writes the legend; the caller must later call renderBoxEnd on the same
   * buffer to close it.
   */
  protected void renderBoxStart(final ProjectdocMacroContext macroContext,
      final StringBuilder buffer)
  {
    buffer.append(
        "<fieldset class=\"transclusion\">\n" + "  <legend title=\""
            + "Transclusion" + "\">");

    final String transclusionDisabledText =
        i18n.getText("projectdoc.macros.transclusion.disabled.title");

    final ProjectdocSpace userSpace = macroContext.getUserSpace();
    // With a user space, the disabled text links to that space's document, prefixed with the web
    // app context path; otherwise it stays plain text.
    if (userSpace != null)
    {
      buffer.append("<a href=\"");

      final String urlPath = userSpace.getDocument().getUrlPath();
      buffer.append(bootstrapManager.getWebAppContextPath());
      buffer.append(urlPath).append("\">");
      buffer.append(transclusionDisabledText);
      buffer.append("</a>");
    }
    else
    {
      buffer.append(transclusionDisabledText);
    }

    buffer.append("</legend>");
  }

  protected void renderBoxEnd(final StringBuilder buffer)
  {
    buffer.append("</fieldset>");
  }

  // --- helper ---------------------------------------------------------------

  protected void renderLink(final ConversionContext conversionContext, final StringBuilder buffer,
      final Page page, final String fragment)
  {
    // Prefixing the context path makes the link absolute within the web application.
    final String url = bootstrapManager.getWebAppContextPath() + page.getUrlPath();
    final boolean hasFragment = StringUtils.isNotBlank(fragment);

    buffer.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(url));
    final String label;
    // A blank or null fragment links to the page itself and labels it with its title; otherwise
    // the fragment goes onto the URL and the label reads title / fragment, for example Guide /
    // Setup.
    if (hasFragment)
    {
      final String pageTitle = page.getDisplayTitle();
      HtmlIdContext.appendUrlFragment(conversionContext, buffer, fragment, pageTitle);
      label = pageTitle + " / " + fragment;
    }
    else
    {
      label = page.getDisplayTitle();
    }

    // Closes the href attribute opened above, after any fragment was appended inside it, then
    // writes the HTML-encoded label.
    buffer.append("\">").append(EncodingUtils.htmlEncode(label)).append("</a>");
  }
}
