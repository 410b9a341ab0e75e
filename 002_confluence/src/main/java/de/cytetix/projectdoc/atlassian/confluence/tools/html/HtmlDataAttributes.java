package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

/**
 * Constants for {@code data-} attributes.
 */
public class HtmlDataAttributes
{
  /**
   * All attribute names share this prefix, so they stay apart from other data attributes.
   */
  private static final String PREFIX = "data-projectdoc-";

  /**
   * {@code data-}-attribute to provide the identifier of a page.
   */
  public static final String PAGE_ID = PREFIX + "id";

  /**
   * A {@code data-}-attribute containing the attachment file name to allow
   * processing after the conversion.
   */
  public static final String ATTACHMENT_FILENAME = PREFIX
      + "attachment-filename";

  /**
   * A marker attribute for HTML elements that hold the no-property-value
   * messages in any language.
   */
  public static final String NO_PROPERTY_VALUE = PREFIX
      + "no-property-value-but";

  /**
   * A marker attribute for HTML elements that hold the messages for the render
   * counter.
   */
  public static final String RENDER_COUNTER = PREFIX + "render-counter";

  /**
   * Contains the unique identifier of the page (pageId) where some kind of
   * element is located on.
   * <p>
   * The element is located using
   * {@link #LOCATOR_ELEMENTID} together with the {@link #LOCATOR_PAGEID}.
   * </p>
   */
  public static final String LOCATOR_PAGEID =
      PREFIX + "locator-pageid";

  /**
   * Contains the unique identifier of the element (elementId) on a page with
   * page id {@link #LOCATOR_PAGEID}.
   */
  public static final String LOCATOR_ELEMENTID =
      PREFIX + "locator-elementid";

  /**
   * Provides info if the page denoted by {@link #LOCATOR_PAGEID} represents
   * a document. In this case the {@link #LOCATOR_ELEMENTID} is irrelevant.
   */
  public static final String LOCATOR_REPRESENTSDOC =
      PREFIX + "locator-representsdoc";

  // --- business -------------------------------------------------------------

  public static StringBuilder appendLocatorDataAttributes(
      final StringBuilder buffer, final Long pageId, final String elementId)
  {
    return appendLocatorDataAttributes(buffer, pageId, elementId, false);
  }

  public static StringBuilder appendLocatorDataAttributes(
      final StringBuilder buffer, final Long pageId, final String elementId,
      final boolean representsDocument)
  {
    if (pageId != null)
    {
      // Values are quoted with single quotes; the page id is numeric, and the element id is
      // encoded as an attribute value.
      buffer.append(' ').append(LOCATOR_PAGEID).append("='").append(pageId)
          .append('\'');
    }

    if (elementId != null)
    {
      buffer.append(' ').append(LOCATOR_ELEMENTID).append("='")
          .append(EncodingUtils.encodeHtmlAttributeValue(elementId))
          .append('\'');
    }

    // Only true is written; when the flag is not there, the element id is the one to use.
    if (representsDocument)
    {
      buffer.append(' ').append(LOCATOR_REPRESENTSDOC).append("='true'");
    }

    return buffer;
  }
}
