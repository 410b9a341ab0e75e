package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.Version;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the context to the generation of HTML ids for page content.
 */
public class HtmlIdContext
{
  // ********************************* Constants ********************************

  /**
   * The parameter to set the title.
   */
  public static final String PARAM_TITLE = "title";

  /**
   * The parameter to use an HTML fragment for linking.
   */
  public static final String PARAM_ID = "id";

  // ***************************** Attributes and Constants *********************

  /**
   * The section title as set by the user.
   */
  protected final String sectionTitle;

  /**
   * The space key of the current page.
   */
  protected final String spaceKey;

  /**
   * The ID of a page.
   */
  protected final Long pageId;

  /**
   * The title of the page.
   */
  protected final String pageTitle;

  /**
   * The ID of an HTML fragment for links.
   */
  protected final String id;

  /**
   * The HTML id to link to.
   */
  private String htmlId;

  /**
   * The conversion context.
   */
  private final ConversionContext context;

  // ******************************* Constructors ***************************

  /**
   * Constructor using the parameters of a macro.
   *
   * @param parameters the parameters as set by the user.
   * @param context the conversion context.
   */
  public HtmlIdContext(final Map<String, String> parameters,
      final ConversionContext context)
  {
    // The keys are written as literals here but match PARAM_TITLE and PARAM_ID; keep them in step
    // if either changes.
    this(MacroUtils.getParameter(parameters, "title", null),
        MacroUtils.getParameter(parameters, "id", null), context);
  }

  /**
   * Constructor using a title as anchor.
   *
   * @param sectionTitle the section title, usually an element header to link
   *          to.
   * @param context the conversion context.
   */
  public HtmlIdContext(final String sectionTitle,
      final ConversionContext context)
  {
    this(sectionTitle, null, context);
  }

  /**
   * Constructor with alternative section title providing the anchor.
   *
   * @param parameters the parameters by the user.
   * @param sectionTitle the section title.
   * @param context the conversion context.
   */
  public HtmlIdContext(final Map<String, String> parameters,
      final ConversionContext context, final String sectionTitle)
  {
    // The explicit section title replaces any "title" parameter, while an "id" parameter still
    // takes precedence through getId().
    this(sectionTitle, MacroUtils.getParameter(parameters, "id", null), context);
  }

  /**
   * Constructor given an ID or a section title.
   *
   * @param sectionTitle the title to use to derive the ID.
   * @param id the ID as fragment.
   * @param context the conversion context.
   */
  public HtmlIdContext(final String sectionTitle, final String id,
      final ConversionContext context)
  {
    // The context must not be null; entity and page context may be, leaving pageId and pageTitle
    // null.
    final ContentEntityObject entity = context.getEntity();

    this.sectionTitle = sectionTitle;
    this.spaceKey = context.getSpaceKey();
    this.id = id;
    // Boxed so that a missing entity can be told apart from an ID of zero.
    this.pageId = entity != null ? Long.valueOf(entity.getId()) : null;
    final PageContext pageContext = context.getPageContext();
    this.pageTitle = pageContext != null ? pageContext.getPageTitle() : null;
    this.context = context;
  }

  // *********************************** Methods ****************************

  /**
   * The physical location in an HTML file.
   */
  public static final class PageElementLocation
  {

    // ******************************* Attributes ***************************

    /**
     * The unique key of the space that contains the location.
     */
    @Nullable
    private final String spaceKey;

    /**
     * The uniquely identifying the page in the context of a space.
     */
    @Nullable
    private final Long pageId;

    /**
     * The ID of the HTML element or a friendly name for the location.
     */
    @Nullable
    private final String elementId;

    /**
     * The HTML ID to the location inside an HTML page.
     */
    @Nullable
    private final String htmlId;

    /**
     * The value of {@link #htmlId} as HTML attribute value encoded string.
     */
    @Nullable
    private final String htmlAttributeEncodedHtmlId;

    // **************************** Initialization **************************

    private PageElementLocation(@Nullable final String spaceKey,
        @Nullable final Long pageId, @Nullable final String elementId,
        @Nullable final String htmlId)
    {
      this.spaceKey = spaceKey;
      this.pageId = pageId;
      this.elementId = elementId;
      this.htmlId = htmlId;
      // A null htmlId yields an empty encoded value rather than null, so callers can append it
      // directly.
      this.htmlAttributeEncodedHtmlId =
          htmlId != null ? EncodingUtils.encodeHtmlAttributeValue(htmlId) : "";
    }

    // ********************************* Properties **************************

    /**
     * Returns the key of the space that contains the location.
     *
     * @return the unique key of the space.
     */
    @Nullable
    public String getSpaceKey()
    {
      return spaceKey;
    }

    /**
     * Returns the ID of the page.
     *
     * @return ID of the content entity.
     */
    @Nullable
    public Long getPageId()
    {
      return pageId;
    }

    /**
     * Returns the ID of the element.
     *
     * @return the ID of the HTML element or a friendly name for the location.
     */
    @Nullable
    public String getElementId()
    {
      return elementId;
    }

    /**
     * Returns the HTML ID.
     *
     * @return the HTML ID to the location inside an HTML page.
     */
    @Nullable
    public String getHtmlId()
    {
      return htmlId;
    }

    /**
     * Returns the encoded HTML ID.
     *
     * @return the value of {@link #getHtmlId()} as HTML attribute value encoded
     *         string.
     */
    @Nullable
    public String getHtmlAttributeEncodedHtmlId()
    {
      return htmlAttributeEncodedHtmlId;
    }

    // *********************************** Methods ****************************

    /**
     * Appends HTML data attribute(s) for the location in Projectdoc.
     *
     * @param buffer the buffer used to append the data attribute(s).
     * @return the buffer with the appended data attribute(s).
     */
    public StringBuilder appendDataAttributes(final StringBuilder buffer)
    {
      // Only the page ID and element ID are written; the space key and HTML ID are not part of the
      // data attributes.
      return HtmlDataAttributes.appendLocatorDataAttributes(buffer, pageId,
          elementId);
    }

    @Override
    public String toString()
    {
      // Nulls print as "null", e.g. a location with no space key reads "null/42/intro/...".
      return "" + spaceKey + '/' + pageId + '/' + elementId + '/' + htmlId;
    }
  }

  /**
   * The ID of an HTML fragment for links.
   *
   * @return falls back to the section title if not set.
   */
  protected String getId()
  {
    // A blank id (null, empty or whitespace) falls back to the section title, which may itself be
    // null.
    return StringUtils.isBlank(id) ? sectionTitle : id;
  }

  /**
   * Derives the identifier of the HTML element for linking.
   *
   * @return the location of the element.
   */
  public PageElementLocation getHtmlId()
  {
    // The derived ID is cached in a mutable field, so this object is not meant to be shared across
    // threads during the first call.
    if (htmlId == null)
    {
      final String sectionId = StringUtils.isBlank(id) ? sectionTitle : id;
      if (sectionId == null)
      {
        // Nothing is cached here, so later calls repeat the check and keep returning a location
        // without an ID.
        return new PageElementLocation(spaceKey, getPageId(), null, null);
      }

      final String uniqueSectionIdForTransclusion;

      // The identity comparison is deliberate: only an id taken from the "id" parameter counts,
      // not a section title that happens to start with "#". A lone "#" is too short and is treated
      // like a title.
      final boolean directlySetSectionId = sectionId.length() > 1
          && sectionId.charAt(0) == '#' && sectionId == id;
      // For example, "#intro" becomes "intro" and is used without the page title.
      if (directlySetSectionId)
      {
        // there is a generic section id set, that does not depend on a title
        uniqueSectionIdForTransclusion = sectionId.substring(1);
      }
      else
      {
        // take the page title into account
        final String normalizedPageTitle = normalizePageTitle(pageTitle);
        // For example, page title "My-Page" and section "Intro" give "MyPage-Intro" on version 7.4
        // or later, and "My-Page-Intro" before that.
        uniqueSectionIdForTransclusion =
            normalizedPageTitle + '-' + sectionId;
      }

      // cache the result once computed
      htmlId =
          EncodingUtils.normalizeHtmlElementId(context,
              uniqueSectionIdForTransclusion);
    }

    // The element ID reported is the raw id or title, not the normalized HTML ID.
    return new PageElementLocation(spaceKey, getPageId(), getId(), htmlId);
  }

  private String normalizePageTitle(final String pageTitle)
  {
    return normalizePageTitle(context, pageTitle);
  }

  private static String normalizePageTitle(
      final ConversionContext conversionContext, final String pageTitle)
  {
    // From version 7.4 on, hyphens are removed from the page title; with an unknown version the
    // title is kept as is.
    final Version version = ApplicationUtils.getAppVersion(conversionContext);
    if (version != null && version.isAtLeastMatching(7, 4))
    {
      // StringUtils.remove returns null for a null title, so the prefix then reads "null".
      final String normalized = StringUtils.remove(pageTitle, '-');
      return normalized;
    }

    return pageTitle;
  }

  /**
   * Returns the title used as section header.
   *
   * @return the title of the section.
   */
  protected String getSectionTitle()
  {
    return sectionTitle;
  }

  /**
   * Returns the title of the page the HTML id is located on.
   *
   * @return an Atlassian Confluence page title.
   */
  @Nullable
  public String getPageTitle()
  {
    return pageTitle;
  }

  /**
   * Returns the ID of the page the HTML id is located on.
   *
   * @return an Atlassian Confluence page ID.
   */
  @Nullable
  public Long getPageId()
  {
    return pageId;
  }

  // ********************************* General Methods **********************

  /**
   * Appends the URL fragment.
   *
   * @param conversionContext the context used to encode the anchor.
   * @param buffer the buffer to append to.
   * @param fragment the fragment part, usually an element header to link to.
   * @param pageTitle the title of the page.
   */
  public static void appendUrlFragment(
      final ConversionContext conversionContext, final StringBuilder buffer,
      final String fragment, final String pageTitle)
  {
    buffer.append(createUrlFragment(conversionContext, fragment, pageTitle));
  }

  /**
   * Composes an URL fragment.
   *
   * @param conversionContext the context used for encoding the anchor.
   * @param fragment the fragment part, usually an element header to link to.
   * @param pageTitle the title of the page.
   * @return the composed URL fragment.
   */
  public static String createUrlFragment(
      final ConversionContext conversionContext, final String fragment,
      final String pageTitle)
  {
    // anchors don't have whitespaces and would be wrapped
    final String id =
        StringUtils.isNotBlank(pageTitle) ? normalizePageTitle(
            conversionContext, pageTitle) + '-' + fragment : fragment;
    // Unlike the instance path, this normalization does not take the conversion context, so IDs
    // can differ from those built by getHtmlId() for the same title.
    final String htmlId = EncodingUtils.normalizeHtmlElementId(id);

    // As values may contain dots, anchors shall be encoded.
    // They don't have whitespaces though but can be wrapped if those get
    // removed.
    return '#' + EncodingUtils.encodeUrlFragment(htmlId);
  }

  /**
   * Writes an XML attribute describing the HTML anchor.
   *
   * @param conversionContext the context used to encode the anchor.
   * @param buffer the buffer to append to.
   * @param htmlAnchor the HTML id.
   */
  public static void renderIdAttribute(
      final ConversionContext conversionContext, final StringBuilder buffer,
      final String htmlAnchor)
  {
    // Blank anchors produce no attribute at all, rather than an empty id.
    if (StringUtils.isNotBlank(htmlAnchor))
    {
      final String htmlId =
          conversionContext != null ? EncodingUtils
              .normalizeHtmlElementId(conversionContext, htmlAnchor)
              : EncodingUtils.normalizeHtmlElementId(htmlAnchor);
      final String normalizedHtmlAnchor =
          EncodingUtils.encodeHtmlAttributeValue(htmlId);
      appendId(buffer, normalizedHtmlAnchor);
    }
  }

  /**
   * Writes an XML attribute describing the HTML anchor.
   *
   * @param buffer the buffer to append to.
   * @param normalizedHtmlId the HTML id.
   */
  public static void renderIdAttribute(final StringBuilder buffer,
      final String normalizedHtmlId)
  {
    // The value is appended unencoded; callers must pass an already normalized and
    // attribute-encoded ID.
    if (StringUtils.isNotBlank(normalizedHtmlId))
    {
      appendId(buffer, normalizedHtmlId);
    }
  }

  private static void appendId(final StringBuilder buffer,
      final String normalizedHtmlId)
  {
    buffer.append(" id=\"").append(normalizedHtmlId).append('"');
  }
}
