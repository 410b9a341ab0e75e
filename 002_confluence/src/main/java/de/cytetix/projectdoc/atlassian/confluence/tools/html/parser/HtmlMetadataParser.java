/*
 * Fetches an HTML page through a document service and extracts the requested values into an
 * HtmlMetadata. Three sources are read: every title element, the first h1 element, and the content
 * of each meta element whose name attribute is one of the requested keys. The varargs form copies
 * its keys into a set and delegates to the set form. The result is null when the service returns
 * no document.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html.parser;

import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFetchException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlMetadataParser implements HtmlRemoteMetadataService {
  // ********************************* Fields *********************************

  private final DocumentFromUrlService htmlService;

  // ****************************** Initializer *******************************

  public HtmlMetadataParser(DocumentFromUrlService htmlService) {
    this.htmlService = htmlService;
  }

  // ****************************** Accessors *********************************

  @Override
  public HtmlMetadata fetchMetadata(String url, String... metadataKeys)
      throws DocumentFetchException, RestrictedUriException {
    final Set<String> set = new HashSet<String>();
    Collections.addAll(set, metadataKeys);

    return fetchMetadata(url, set);
  }

  @Override
  public HtmlMetadata fetchMetadata(String url, Set<String> metadataKeys)
      throws DocumentFetchException, RestrictedUriException {
    final HtmlMetadata metadata = new HtmlMetadata(url);
    // With no keys, nothing is fetched and an empty result, not null, is returned.
    if (metadataKeys.isEmpty()) {
      return metadata;
    }

    // A null encoding leaves charset detection to the fetch service. A fetch for an unsuccessful
    // response yields a null document; like a failed fetch, it gives no metadata.
    final Document document = htmlService.fetch(url, null);
    if (document == null) {
      return null;
    }

    // Title and h1 are read only when their tag name is among the keys. Because HtmlMetadata joins
    // repeated values, two title elements "A" and "B" yield "A, B"; for h1 only the first element
    // is passed on.
    addMetadata(metadataKeys, document, metadata, "title");
    addFirstMetadata(metadataKeys, document, metadata, "h1");

    final Elements metaTags = document.getElementsByTag("meta");
    // Meta tags are matched on the exact name attribute. Several tags with one name, such as two
    // keywords tags, are joined, and tags with blank content add nothing.
    for (final Element metaTag : metaTags) {
      final String name = metaTag.attr("name");
      if (metadataKeys.contains(name)) {
        final String content = metaTag.attr("content");
        metadata.addMetadata(name, content);
      }
    }

    return metadata;
  }

  private static void addMetadata(Set<String> metadataKeys,
      Document document, final HtmlMetadata metadata, String key) {
    if (metadataKeys.contains(key)) {
      final Elements elements = document.getElementsByTag(key);
      for (final Element element : elements) {
        final String content = element.text();
        metadata.addMetadata(key, content);
      }
    }
  }

  /**
   * An h1 without text gives a blank value, which HtmlMetadata ignores.
   */
  private static void addFirstMetadata(Set<String> metadataKeys,
      Document document, final HtmlMetadata metadata, String key) {
    if (metadataKeys.contains(key)) {
      final Elements elements = document.getElementsByTag(key);
      final Iterator<Element> it = elements.iterator();
      if (it.hasNext()) {
        final Element element = it.next();
        final String content = element.text();
        metadata.addMetadata(key, content);
      }
    }
  }
}
