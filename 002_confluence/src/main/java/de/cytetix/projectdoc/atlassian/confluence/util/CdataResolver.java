package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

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
 * This implementation encodes the second approach to be parsed with JSoup and HTML-encodes page title attributes.
 */
public final class CdataResolver
{
  private final String original;
  private final String encoded;
  private final boolean asHtml;

  // --- construction ---------------------------------------------------------

  /**
   * Creates a new instance to parse a fragment of an XML document base on a given content.
   *
   * @param original
   *          The content parsed by JSoup later.
   */
  public CdataResolver(final String original, final boolean asHtml)
  {
    this.original = original;
    // Encoding runs in the constructor, so every parse call reuses the same encoded text.
    this.encoded = encode(original);
    this.asHtml = asHtml;
  }

  // ********************************* Methods ********************************

  // --- transformation -------------------------------------------------------

  private static final Pattern CDATA_ENCODE_PATTERN = Pattern.compile(
      "<\\!\\[CDATA\\[([^\\]]*?)\\]\\]>");
  /**
   * Captures a page title attribute up to the next double quote; titles containing a quote do not
   * match.
   */
  private static final Pattern CDATA_ENCODE_ATTRIBUTE_PATTERN = Pattern.compile(
      "ri\\:content\\-title\\=\\\"([^\"]*?)\\\"");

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
    // CDATA content is encoded first, then page title attributes are encoded in the resulting
    // text.
    final StringBuffer bufferLabel = replaceCdataSections(original, true);

    final Matcher matcherAttribute = CDATA_ENCODE_ATTRIBUTE_PATTERN
        .matcher(bufferLabel);
    // 128 extra characters of capacity leave room for text that grows during encoding.
    final StringBuffer bufferAttribute = new StringBuffer(
        bufferLabel.length() + 128);

    while (matcherAttribute.find())
    {
      final String content = matcherAttribute.group(1);
      final String encodedContent = "ri:content-title=\""
          + EncodingUtils.encodeHtmlAttributeValue(content) + '"';
      // quoteReplacement stops the dollar signs and backslashes in titles from being read as group
      // references.
      matcherAttribute.appendReplacement(bufferAttribute,
          Matcher.quoteReplacement(encodedContent));
    }
    matcherAttribute.appendTail(bufferAttribute);

    return bufferAttribute.toString();
  }

  /**
   * CDATA bodies that contain a closing bracket do not match the pattern and stay as they are.
   */
  static StringBuffer replaceCdataSections(final String original)
  {
    return replaceCdataSections(original, false);
  }

  /**
   * With asComment the encoded content is kept in the comment form that decode restores as CDATA;
   * without it only the HTML-encoded content remains.
   */
  private static StringBuffer replaceCdataSections(final String original,
      final boolean asComment)
  {
    final Matcher matcherLabel = CDATA_ENCODE_PATTERN.matcher(original);
    final StringBuffer bufferLabel = new StringBuffer(original.length() + 128);

    while (matcherLabel.find())
    {
      final String content = matcherLabel.group(1);
      final String encodedContent = asComment
          ? "<!--[CDATA[" + EncodingUtils.htmlEncode(content) + "]]-->"
          : EncodingUtils.htmlEncode(content);
      matcherLabel.appendReplacement(bufferLabel,
          Matcher.quoteReplacement(encodedContent));
    }
    matcherLabel.appendTail(bufferLabel);
    return bufferLabel;
  }

  /**
   * Matches the comment form that the encoding step produces for CDATA.
   */
  private static final Pattern CDATA_DECODE_PATTERN = Pattern
      .compile("<\\!\\-\\-\\[CDATA\\[([^\\]]*?)\\]\\]\\-\\->");

  /**
   * Decodes the buffer with encoded CDATA sections and decodes markup within the sections.
   *
   * @param buffer
   *          the buffer to decode.
   * @return the decoded string.
   */
  public String decode(final StringBuilder buffer)
  {
    return decode(buffer.toString());
  }

  public String decode(final String work)
  {
    return decodeFragment(work);
  }

  /**
   * Decodes the fragment with encoded CDATA sections and decodes markup within the sections.
   *
   * @param work
   *          the fragment to decode.
   * @return the decoded string.
   */
  public static String decodeFragment(final String work)
  {
    // Null or blank input is returned unchanged, so null stays null.
    if (StringUtils.isBlank(work))
    {
      return work;
    }

    final Matcher matcher = CDATA_DECODE_PATTERN.matcher(work);
    final StringBuffer buffer = new StringBuffer(work.length());

    while (matcher.find())
    {
      final String content = matcher.group(1);
      // Reverses the HTML encoding that was applied to the CDATA content during encoding.
      final String decodedContent = EncodingUtils.htmlDecode(content);
      final String replacement = "<![CDATA[" + decodedContent + "]]>";
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(buffer);

    final String content = buffer.toString();
    return content;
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
