package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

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
 * Here Confluence has a different syntax that removes the two slashes:
 *
 * <pre>
 * &lt;script type="text/javascript"&gt;
 *   //&lt;![CDATA[
 *   ... unescaped script content ...
 *   ]]&gt;
 * &lt;/script&gt;
 * </pre>
 *
 * This implementation encodes the second approach to be parsed with JSoup.
 */
public final class CdataWorkaround
{
  private final String original;
  private String replaced;
  private final boolean forceReplacement;
  private final boolean asHtml;
  // --- construction ---------------------------------------------------------

  /**
   * Creates a new instance to parse a fragment of an XML document base on a given content.
   *
   * @param original
   *          The content to parse and later encode.
   */
  public CdataWorkaround(final String original, final boolean asHtml)
  {
    // A null input becomes an empty string, so createBuffer and parse never see null.
    this.original = original != null ? wrap(asHtml, original) : "";

    if (original != null)
    {
      if (original.contains("<![CDATA["))
      {
        // replaced stays null when there is no CDATA, and parse then uses the wrapped original.
        replaced = encode(this.original);
      }
      // Set when the input already holds encoded CDATA, so decode still restores it even though
      // nothing was replaced.
      forceReplacement = original.contains("<!--[CDATA[");
    }
    else
    {
      forceReplacement = false;
    }

    this.asHtml = asHtml;
  }

  // --- transformation -------------------------------------------------------

  private static String wrap(final boolean asHtml, final String content)
  {
    if (asHtml)
    {
      return content;
    }
    // A body element gives the XML parser one root around a fragment that may have several
    // top-level nodes.
    return "<body>" + content + "</body>";
  }

  /**
   * Encode the content of CDATA sections in the handed in content to be parsed by JSoup properly.
   *
   * @param original
   *          the content to encode.
   * @return the encoded string.
   */
  private String encode(final String original)
  {
    // Real comments are renamed first so that the comment-marked CDATA added afterwards cannot be
    // confused with them. The order of these replacements must stay as it is.
    return original.replace("<!--", "<++comment++").replace("-->", "++comment++>").replace("<![CDATA[", "<!--[CDATA[")
        .replace("]]>", "]]-->");
  }

  /**
   * Decodes the buffer with encoded CDATA sections.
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
    if (!forceReplacement && !hasCdataBlock())
    {
      return work;
    }

    return decodeFragment(work);
  }

  /**
   * Decodes the fragment with encoded CDATA sections.
   *
   * @param work
   *          the fragment to decode.
   * @return the decoded string.
   */
  public static String decodeFragment(final String work)
  {
    if (StringUtils.isBlank(work))
    {
      return work;
    }

    // Reverses the encoding step: CDATA markers first, then the renamed comments.
    return work.replace("<!--[CDATA[", "<![CDATA[").replace("]]-->", "]]>").replace("<++comment++", "<!--")
        .replace("++comment++>", "-->");
  }

  public static String stripFragment(final String work)
  {
    if (StringUtils.isBlank(work))
    {
      return work;
    }

    // Drops the markers but keeps the CDATA content and the comment text.
    return work.replace("<!--[CDATA[", "").replace("]]-->", "").replace("<++comment++", "").replace("++comment++>", "");
  }

  private boolean hasCdataBlock()
  {
    return replaced != null;
  }

  // ********************************* Methods ********************************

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

    final String content = replaced != null ? replaced : original;

    if (!asHtml)
    {
      final Document xml = Jsoup.parse(content, "", Parser.xmlParser());
      if (xml != null)
      {
        JSoupConfigurator.configureXmlParsing(xml);
        return xml;
      }
    }

    final Document html = Jsoup.parse(content);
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
    final Element root = JSoupUtils.getRootElement(document);

    return root;
  }

  public StringBuilder createBuffer()
  {
    // Only a capacity hint, taken from the text that was actually parsed.
    return new StringBuilder(replaced != null ? replaced.length() : original.length());
  }
}
