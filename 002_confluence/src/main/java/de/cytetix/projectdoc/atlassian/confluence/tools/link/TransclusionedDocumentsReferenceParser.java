/*
 * Collects the distinct numeric page ids found in `data-projectdoc-locator-pageid` attributes, in
 * document order, so callers know which documents the content transcludes. Blank and non-numeric
 * values are skipped without error.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.link;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TransclusionedDocumentsReferenceParser {
  // ********************************* API ************************************

  public static List<Long> parseIds(final String content) {
    final Element root = JSoupUtils.parseForHtmlBody(content);
    final Elements referenceElements = root.getElementsByAttribute("data-projectdoc-locator-pageid");
    final List<Long> ids = new ArrayList<>(referenceElements.size());
    for (final Element referenceElement : referenceElements) {
      final String value = referenceElement.attr("data-projectdoc-locator-pageid");
      if (StringUtils.isNotBlank(value)) {
        try {
          final Long id = Long.valueOf(value);
          // `contains` on a list keeps the first-seen order but costs linear time per element, so
          // the loop is quadratic in the number of references.
          if (!ids.contains(id)) {
            ids.add(id);
          }
        } catch (final NumberFormatException e) {
          // ignore
        }
      }
    }
    return ids;
  }
}
