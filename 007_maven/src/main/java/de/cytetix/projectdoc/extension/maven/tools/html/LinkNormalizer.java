/*
 * Rewrites in-page anchor links in a parsed jsoup document. Each <a> whose trimmed href starts
 * with '#' has its href replaced by whatever the context's createUrl returns for the anchor name.
 */
package de.cytetix.projectdoc.extension.maven.tools.html;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Normalize anchors in links.
 */
class LinkNormalizer {
  private final ParserContext context;

  LinkNormalizer(final ParserContext context) {
    this.context = context;
  }

  void normalize(final Document document) {
    final Elements links = document.getElementsByTag("a");

    for (final Element link : links) {
      final String href = link.attr("href");
      // Links with no href, or one of only whitespace, are left untouched; this also keeps
      // charAt(0) in isSamePageRef from ever seeing an empty string.
      if (StringUtils.isBlank(href)) {
        continue;
      }

      final String trimmedHref = href.trim();

      if (isSamePageRef(trimmedHref)) {
        final String normalizedHref = normalize(trimmedHref);
        link.attr("href", normalizedHref);
      } else if (isRelativePageRef(trimmedHref)) {
        // relative page references are not handled
      }
    }
  }

  private boolean isRelativePageRef(final String trimmedHref) {
    return false;
  }

  private static boolean isSamePageRef(final String trimmedHref) {
    return '#' == trimmedHref.charAt(0);
  }

  private String normalize(final String trimmedHref) {
    // A bare "#" has no anchor name and is kept as is; "#intro" passes "intro" to the context.
    if (trimmedHref.length() > 1) {
      final String anchorId = trimmedHref.substring(1);
      final String normalizedHref = context.createUrl(anchorId);
      return normalizedHref;
    }

    return trimmedHref;
  }
}
