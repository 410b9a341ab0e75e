package de.cytetix.projectdoc.atlassian.confluence.tools.html;

import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ExternalUrlParser;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Helps with HTML links.
 */
public final class HtmlLinkUtils
{
  // ****************************** Inner Classes *******************************

  /**
   * The target specification of the HTML link indicating whether the link is
   * opened in the same window ('self') or a new window ('blank').
   */
  public enum LinkTarget
  {
    // ********************************* Fields ********************************

    /**
     * Shown in a new window.
     */
    BLANK("blank", "_blank"),

    /**
     * Shown in the same frame as that link.
     */
    SELF("self", "_self"),

    /**
     * Shown it the frameset of the parent.
     */
    PARENT("parent", "_parent"),

    /**
     * Opens the link without frames.
     */
    TOP("top", "_top");

    // **************************** Attributes and Constants *******************

    /**
     * The simple identifier of the target specification.
     */
    private final String id;

    /**
     * The target specification.
     */
    private final String htmlTarget;

    // *********************************** Constructor ***********************

    /**
     * Constructor.
     *
     * @param id the simple identifier of the target specification.
     * @param htmlTarget the target specification.
     */
    LinkTarget(final String id, final String htmlTarget)
    {
      this.id = id;
      this.htmlTarget = htmlTarget;
    }

    // ******************************* Properties ****************************

    /**
     * The simple identifier of the target specification.
     *
     * @return the ID of the target specification.
     */
    public String getId()
    {
      return id;
    }

    /**
     * The target specification.
     *
     * @return the target specification.
     */
    public String getHtmlTarget()
    {
      return htmlTarget;
    }

    // ****************************** Static Methods *************************

    /**
     * Retrieves the link target value for the passed in identifier.
     *
     * @param id the identifier of a link target.
     * @return the link target; defaults to 'self' for non-recognized
     *         identifiers.
     */
    public static final LinkTarget fromString(final String id)
    {
      // Matching is by the short id, such as "blank", not the HTML value "_blank", and is case
      // sensitive; a null id matches nothing.
      for (final LinkTarget target : values())
      {
        if (target.id.equals(id))
        {
          return target;
        }
      }

      // An unknown or null id falls back to SELF and never throws.
      return SELF;
    }

    // ****************************** Object methods **************************

    @Override
    public String toString()
    {
      // Returns the HTML value, so the constant can be concatenated straight into a target
      // attribute.
      return htmlTarget;
    }
  }

  // *********************************** Constructor *****************************

  private HtmlLinkUtils()
  {
    // prevent instantiation
  }

  // ********************************* Static Methods ***************************

  /**
   * Parses the passed in fragment to an URL.
   *
   * @param fragment the fragment to parse.
   * @return the URL of the fragment or {@code null} if no URL has been derived.
   */
  @Nullable
  public static final String parseUrl(final String fragment)
  {
    // A new parser is created for each call, and only the first URL found is returned.
    final ExternalUrlParser parser = new ExternalUrlParser();
    final ExternalUrlParser.UrlDescriptors descriptors = parser.parse(fragment);
    if (!descriptors.isEmpty())
    {
      final ExternalUrlParser.UrlDescriptor first = descriptors.getFirst();
      final String url = first.getUrlString();
      return url;
    }

    return null;
  }

  /**
   * Determines whether the passed in URL has a scheme, that is a colon
   * before any query or fragment part.
   * <p>
   * Relative URLs indicate the location within the page, therefore, we don't
   * have to check against them if we are only interested in absolute URLs.
   * </p>
   *
   * @param url the URL to check.
   * @return {@code true} if it is considered an absolute URL for this specific
   *         use, {@code false} otherwise.
   */
  @Deprecated
  public static boolean isAbsoluteUrl(@Nullable final String url)
  {
    if (StringUtils.isBlank(url))
    {
      return false;
    }

    final int colonIndex = url.indexOf(':');
    // A colon at index 0, as in ":foo", has no scheme and so is not absolute.
    if (colonIndex <= 0)
    {
      return false;
    }

    final int queryIndex = url.indexOf('?');
    // For example, "a?b:c" is relative, because the colon appears only after the query starts.
    if (queryIndex >= 0)
    {
      return colonIndex < queryIndex;
    }

    final int fragmentIndex = url.indexOf('#');
    if (fragmentIndex >= 0)
    {
      return colonIndex < fragmentIndex;
    }

    return true;
  }
}
