package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Implements the correct encoding of Confluence CDATA sections.
 * <p>
 * Confluence handles the <a href="http://www.w3.org/TR/xhtml1/#guidelines">XHTML 1.0 guidelines</a> for defining CDATA
 * sections wrong. According to this guideline (appendix C.3. of the XHTML 1.0 specification, the following example code
 * shows the correct encoding of CDATA sections under a script element:
 *
 * <pre>
 * &lt;script type="text/javascript"&gt;
 *   //&lt;![CDATA[
 *   ... unescaped script content ...
 *   //]]&gt;
 * &lt;/script&gt;
 * </pre>
 *
 * Here Confluence has a different syntax that removes the double slash characters:
 *
 * <pre>
 * &lt;script type="text/javascript"&gt;
 *   //&lt;![CDATA[
 *   ... unescaped script content ...
 *   ]]&gt;
 * &lt;/script&gt;
 * </pre>
 *
 * This implementation encodes the second approach to be parsed with JSoup and replaces page link titles and labels
 * that require HTML encoding with markers that are resolved on decoding.
 */
public final class CdataConfluenceLinkResolver
{
  /**
   * A counter is appended to the marker, so a document with eleven links has both marker0 and
   * marker10; replaceOnce depends on the replacements running in order.
   */
  public static final String REPLACE_PROJECTDOC_MARKER = "____projectdoc_marker__replace_confluence_link____";

  private final String encoded;
  private final boolean asHtml;

  private List<String> labelValues = new ArrayList<String>();
  private List<String> attributeValues = new ArrayList<String>();

  // --- construction ---------------------------------------------------------

  /**
   * Creates a new instance to parse a fragment of an XML document base on a given content.
   *
   * @param original
   *          The content parsed by JSoup later.
   */
  public CdataConfluenceLinkResolver(final String original,
      final boolean asHtml)
  {
    this.encoded = encode(original);
    this.asHtml = asHtml;
  }

  // --- transformation -------------------------------------------------------

  /**
   * Encode the content of CDATA sections in the handed in content to be parsed by JSoup properly. This escapes all the
   * HTML entities.
   *
   * @param original
   *          the content to encode.
   * @return the encoded string.
   */
  private String encode(final String original)
  {
    // CDATA content is HTML-encoded first so the HTML parser keeps it as text.
    final String cdataFree = CdataResolver.replaceCdataSections(original)
        .toString();

    final Document document = Jsoup.parse(cdataFree, "");
    final Elements plainTexts = document
        .getElementsByTag("ac:plain-text-link-body");
    int counter = 0;
    for (final Element element : plainTexts)
    {
      final String label = element.text();
      // element.text() is assumed not to return null, so this check never skips anything.
      if (label != null)
      {
        final Element parent = element.parent();
        final Element page = JSoupUtils
            .getChildElementsByTag(parent, "ri:page").first();
        if (page != null)
        {
          final String title = page.attr("ri:content-title");
          if (title != null)
          {
            // The counter goes up only when a marker is used, so marker numbers line up with the
            // list indexes in decode.
            final String marker = REPLACE_PROJECTDOC_MARKER + counter;

            final String encodedTitle = EncodingUtils.htmlEncode(title);
            final String encodedLabel = EncodingUtils.htmlEncode(label);
            final boolean titleRequires = !title.equals(encodedTitle);
            final boolean labelRequires = !label.equals(encodedLabel);
            // Links whose title and label need no HTML encoding keep their text and take no
            // marker.
            if (titleRequires || labelRequires)
            {
              attributeValues.add(title);
              labelValues.add(label);

              // The marker goes into the title attribute first and the label second, matching the
              // order of the two replaceOnce calls in decode.
              page.attr("ri:content-title", marker);
              element.text(marker);
              ++counter;
            }
          }
        }
      }
    }

    return document.html();
  }

  public String decode(final String work)
  {
    // Links to missing pages are rewritten as view links and their create link class is dropped.
    String cleaned = work.replace("/pages/createpage.action", "/pages/viewpage.action").replace("class=\"createlink\"",
        "");
    int counter = 0;
    for (final String attributeValue : attributeValues)
    {
      final String searchString = REPLACE_PROJECTDOC_MARKER + counter;
      // The first occurrence is taken as the attribute and gets URL encoding; the second is the
      // label and gets HTML encoding.
      cleaned = StringUtils.replaceOnce(cleaned, searchString, EncodingUtils.encodeUrl(attributeValue));
      cleaned = StringUtils.replaceOnce(cleaned, searchString, EncodingUtils.htmlEncode(labelValues.get(counter)));
      ++counter;
    }
    return cleaned;
  }

  // --- parsing --------------------------------------------------------------

  /**
   * Creates and configures a JSoup document from the content.
   *
   * @return the document parsed from the content.
   */
  public Document parse()
  {
    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug("Parsing document with JSoup.");
    }

    if (!asHtml)
    {
      // If the XML parse returns null, the content is parsed as HTML instead.
      final Document xml = Jsoup.parse(encoded, "", Parser.xmlParser());
      if (xml != null)
      {
        JSoupConfigurator.configureXmlParsing(xml);
        return xml;
      }
    }

    final Document html = Jsoup.parse(encoded);
    JSoupConfigurator.configureHtmlParsing(html);

    return html;
  }

  /**
   * Creates and configures a JSoup document from a fragment of the content. Also creates the root element of the
   * content.
   *
   * @return the root element read from the JSoup document.
   */
  public Element parseToRootElement()
  {
    final Document document = parse();
    return JSoupUtils.getRootElement(document);
  }
}
