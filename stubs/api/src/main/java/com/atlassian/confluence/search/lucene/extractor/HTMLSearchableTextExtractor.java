/* Stand-in for Confluence's HTMLSearchableTextExtractor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.lucene.extractor;

import org.jsoup.Jsoup;
import org.xml.sax.SAXException;

/**
 * Turns HTML into the plain text the index takes.
 */
public class HTMLSearchableTextExtractor
{
  /**
   * @param html the HTML text.
   * @return the text without tags, with entities decoded and whitespace collapsed.
   * @throws SAXException declared for callers that fall back to the unstripped text.
   */
  public static String stripTags(final String html) throws SAXException
  {
    return Jsoup.parseBodyFragment(html).text();
  }
}
