/*
 * Cuts a fragment out of an already parsed jsoup Document: it takes the first element that matches
 * a CSS selector and runs that element's outer HTML through Jsoup.clean with the relaxed
 * whitelist. The output settings and location of the document shape the cleaned markup. The
 * encoding given at construction is used only by openDocument, which hands fetching and parsing to
 * StreamReadingHelper.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.sal.api.net.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * Helper to extract snippets from HTML pages using selectors.
 */
class HtmlSnippetHelper
{

  // ********************************* Fields *********************************

  private final String encoding;

  // ****************************** Methods ***********************************

  /**
   * Constructor.
   * 
   * @param encoding
   *          the user specified encoding for parsing the HTML document.
   */
  HtmlSnippetHelper(final String encoding)
  {
    this.encoding = encoding;
  }

  /**
   * Returns null when the selector matches nothing; a non-null url is used as the base for the
   * links in the fragment.
   */
  String extractSnippet(final String url, final String selector,
      final Document document)
  {
    final Element element = select(selector, document);
    if (element != null)
    {
      final String content = element.outerHtml();
      return cleanContent(url, content, document.outputSettings(),
          document.location());
    }
    return null;
  }

  // ****************************** Private Methods ***************************

  private static Element select(final String selector, final Document document)
  {
    // Only the first match is used; any later matches are ignored.
    final Elements elements = document.select(selector);
    if (!elements.isEmpty())
    {
      final Element element = elements.first();
      return element;
    }
    return null;
  }

  private static String cleanContent(final String url, final String content,
      final Document.OutputSettings settings, final String documentLocation)
  {
    // With a url, relative links are made absolute against it; otherwise relative links are kept
    // as written.
    if (url != null)
    {
      return Jsoup.clean(content, url, Whitelist.relaxed(), settings);
    }
    // A null document location falls back to an empty base URI.
    final String baseUri = documentLocation != null ? documentLocation : "";
    return Jsoup.clean(content, baseUri,
        Whitelist.relaxed().preserveRelativeLinks(true), settings);
  }

  /**
   * A user-given encoding, if set, takes precedence over the charset of the response in
   * StreamReadingHelper.
   */
  public Document openDocument(final String requestUrl,
      final Response response) throws UnsupportedEncodingException, IOException
  {
    final StreamReadingHelper helper = new StreamReadingHelper(encoding);
    return helper.openDocument(requestUrl, response);
  }
}
