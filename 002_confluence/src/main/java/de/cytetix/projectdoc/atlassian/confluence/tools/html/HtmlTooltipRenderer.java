/*
 * Renders a tooltip as a plain HTML title attribute: the tooltip markup is reduced to text,
 * encoded as an attribute value and appended to the main buffer.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlToText;

import java.io.IOException;

final class HtmlTooltipRenderer implements TooltipHelper.TooltipRenderer
{
  @Override
  public void render(final String htmlId, final TooltipHelper.Buffer buffer,
      final String htmlTooltip)
  {
    final HtmlToText htmlToText = new HtmlToText();
    // A title attribute shows no markup, so tags are converted to plain text first.
    final String tooltipText = htmlToText.toText(htmlTooltip);
    final String encodedTooltip =
        EncodingUtils.encodeHtmlAttributeValue(tooltipText);
    try
    {
      // Writes only to the main buffer, so autoAddAdditionalBuffer has nothing extra to add
      // afterwards.
      buffer.append(" title=\"").append(encodedTooltip).append('"');
    }
    catch (final IOException e)
    {
      // don't care
    }
  }
}
