/*
 * Reads placeholder definitions from HTML tables. Each qualifying row adds one placeholder, taken
 * from the first cell's text, and one replacement, taken from the second cell's HTML. Both go
 * through the inherited add methods, so the two lists stay in matching order.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.Unboxer;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Supports the extraction of strings indicate some place to insert other
 * placeholder and the replacement string for this placeholder.
 */
final class HtmlTablePlaceholderExtractor extends AbstractPlaceholderExtractor
{
  // **************************** Initialization ******************************

  private HtmlTablePlaceholderExtractor()
  {
    // nothing to do.
  }

  static HtmlTablePlaceholderExtractor create(final String placeholderHtml)
  {
    final HtmlTablePlaceholderExtractor extractor =
      new HtmlTablePlaceholderExtractor();
    extractor.populate(placeholderHtml);

    return extractor;
  }

  private void populate(final String placeholderHtml)
  {
    final Element body = JSoupUtils.parseForHtmlBody(placeholderHtml);
    final Elements tables = body.getElementsByTag("table");
    for (final Element table : tables)
    {
      final Elements rows = table.getElementsByTag("tr");
      for (final Element row : rows)
      {
        final Elements dataElements = row.getElementsByTag("td");
        // Rows with fewer than two td cells are skipped, including rows made only of th cells, and
        // cells after the second are ignored. A row with the cells name and <b>Bob</b> yields
        // ${name}, whose replacement is the second cell's inner HTML after cleaning.
        if (dataElements.size() >= 2)
        {
          final Element keyElement = dataElements.get(0);
          final Element replacementElement = dataElements.get(1);

          Unboxer.DEFAULT.clean(replacementElement);

          final String key = keyElement.text();
          final String replacement = replacementElement.html();
          addPlaceholder(key);
          addReplacement(replacement);
        }
      }
    }
  }
}
