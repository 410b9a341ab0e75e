package de.cytetix.projectdoc.extension.maven.tools.html;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Transforms HTML from Javadoc to the target format.
 */
public class HtmlNormalizer {
  private final ParserContext context;

  /**
   * Constructs an normalizer with the given context.
   *
   * @param context
   *          the context used to normalize elements.
   */
  public HtmlNormalizer(final ParserContext context) {
    this.context = context;
  }

  /**
   * Normalizes the HTML to XHTML.
   *
   * @param html
   *          the HTML to transform.
   * @return the content that can be used in the Confluence storage format.
   */
  public String normalize(final String html) {
    // Blank input, including null, is returned unchanged without parsing.
    if (StringUtils.isBlank(html)) {
      return html;
    }

    // Jsoup wraps fragments in a full html/head/body document, so the result is read back from the
    // body only.
    final Document document = Jsoup.parse(html);

    final LinkNormalizer links = new LinkNormalizer(context);
    links.normalize(document);

    // Jsoup.parse always creates a body element, so first() is not null here.
    final Element htmlBody = document.getElementsByTag("body").first();
    // The whole inner content of the body is serialized, including bare text directly under the
    // body.
    final String normalized = htmlBody.html();

    return normalized;
  }
}
