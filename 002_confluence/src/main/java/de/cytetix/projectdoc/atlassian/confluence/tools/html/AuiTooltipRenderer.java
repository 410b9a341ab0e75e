/*
 * Renders a hover tooltip as an AUI inline dialog. It adds trigger attributes to the element being
 * written, and appends the dialog as a separate element whose alignment comes from a system
 * property that defaults to "top left".
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.io.IOException;

final class AuiTooltipRenderer implements TooltipHelper.TooltipRenderer
{
  // --- TooltipRenderer --------------------------------------------------------

  @Override
  public void render(final String htmlId, final TooltipHelper.Buffer buffer,
      final String htmlTooltip)
  {
    final String alignment = System.getProperty(
        "de.cytetix.projectdoc.ui.tooltip.renderer.alignment", "top left");
    // An IOException from the buffer is dropped, so render returns with whatever was appended
    // before it.
    try
    {
      buffer.append(" data-aui-trigger aria-controls=\"").append(htmlId).append('"');
      // htmlTooltip is inserted without encoding, so it must already be HTML.
      buffer.appendAdditionalElement("<aui-inline-dialog id=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(htmlId))
          .append("\" responds-to=\"hover\" alignment=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(alignment)).append("\"><p>")
          .append(htmlTooltip).append("</p></aui-inline-dialog>");
    }
    catch (final IOException e)
    {
      // ignore
    }
  }
}
