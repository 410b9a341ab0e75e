package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import javax.annotation.Nullable;

/**
 * A help class for building links in HTML.
 *
 */
public final class HtmlLink
{
  // ***************************** Attributes and Constants *********************

  /**
   * The label to use as anchor, unescaped.
   */
  private final String label;

  /**
   * The escaped label.
   */
  private final String encodedLabel;

  /**
   * The URL of the HTML link.
   */
  @Nullable
  private final String url;

  /**
   * The HTML link including an HTML-link encoded URL.
   */
  @Nullable
  private final String html;

  // ************************************* Constructor **********************

  /**
   * Constructor for links without an URL.
   *
   * @param unescapedLabel the label to use as anchor. The label will be HTML
   *          encoded for {@link #getHtmlEncodedLabel()}.
   */
  public HtmlLink(final String unescapedLabel)
  {
    this.label = unescapedLabel;
    // The label is encoded once when the link is built; later reads return the stored result.
    this.encodedLabel = EncodingUtils.htmlEncode(unescapedLabel);

    this.url = null;
    this.html = null;
  }

  /**
   * The constructor.
   *
   * @param unescapedLabel the label to use as anchor. The label will be HTML
   *          encoded for {@link #getHtml()}.
   * @param unescapedUrl the URL to use as target. The URL will be HTML encoded
   *          for {@link #getHtml()}.
   */
  public HtmlLink(final String unescapedLabel,
      @Nullable final String unescapedUrl)
  {
    this.label = unescapedLabel;
    this.encodedLabel = EncodingUtils.htmlEncode(unescapedLabel);

    this.url = unescapedUrl;
    // The HTML is built even when the URL is null, because only the single-argument constructor
    // leaves the markup null.
    this.html =
        "<a href=\"" + EncodingUtils.encodeHtmlAttributeValue(unescapedUrl)
            + "\">" + encodedLabel + "</a>";
  }

  // *********************************** Methods ************************

  /**
   * The text label, not encoded.
   *
   * @return the unescaped label of the link.
   * @see #getHtmlEncodedLabel()
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * The encoded label of the link.
   *
   * Will be the content of the link's HTML tag. The same as {@link #getLabel()}
   * if the label does not contain any reserved HTML special characters.
   *
   * @return the escaped label of the link.
   * @see #getHtml()
   * @see #getLabel()
   */
  public String getHtmlEncodedLabel()
  {
    return encodedLabel;
  }

  /**
   * The URL of the link.
   *
   * @return the target of the link.
   * @see #getHtml()
   */
  @Nullable
  public String getUrl()
  {
    return url;
  }

  /**
   * The HTML markup for the link.
   *
   * @return the HTML markup of the link or {@code null}.
   * @see #getUrl()
   */
  @Nullable
  public String getHtml()
  {
    return html;
  }
}
