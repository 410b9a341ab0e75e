/*
 * Decides whether a macro rendering may be stored in the fragment cache. Caching requires the
 * space-level setting to be enabled, and the macro must not opt out via prohibit-cache, have a
 * non-empty body or set impersonate-document. The context also carries the PageFragmentId of the
 * fragment being rendered, which is set after construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

/**
 * Decides if the result of this rendering should be stored in the cache or not.
 */
public class FragmentCachingContext
{
  /**
   * A boolean flag that can be set to prohibit rendering of any content for the
   * macro in the cache.
   */
  private static final String PARAM_PROHIBIT_CACHE = "prohibit-cache";

  /**
   * Space property key read through the admin console; it defaults to false, so caching stays off
   * unless a space enables it.
   */
  public static final String PD_FRAGMENT_CACHING =
      "de.cytetix.projectdoc.admin.caching.fragments";

  private final boolean prohibitCachingDueToBody;

  private final boolean prohibitCachingByMacro;

  private final boolean useFragmentCaching;

  private PageFragmentId pageFragmentId;

  /**
   * Without macro parameters or body, only the space setting decides.
   */
  public FragmentCachingContext(SpaceAdminConsole console)
  {
    this.prohibitCachingDueToBody = false;
    this.prohibitCachingByMacro = false;

    this.useFragmentCaching =
        console.getPropertyAsBoolean(PD_FRAGMENT_CACHING, false);
  }

  public FragmentCachingContext(final Map<String, String> parameters,
      final String body, SpaceAdminConsole console)
  {
    this.prohibitCachingByMacro =
        MacroUtils.getParameterAsBoolean(parameters, PARAM_PROHIBIT_CACHE,
            false);

    final boolean impersonateDocument =
        MacroUtils.getParameterAsBoolean(parameters, "impersonate-document",
            false);
    // Any non-empty body, or impersonate-document set to true, rules out caching for this
    // rendering.
    this.prohibitCachingDueToBody = !MacroUtils.isEmpty(body)
        || impersonateDocument;

    this.useFragmentCaching =
        console.getPropertyAsBoolean(PD_FRAGMENT_CACHING, false);
  }

  public boolean useFragmentCaching()
  {
    // All three conditions must hold at once.
    return !prohibitCachingByMacro && !prohibitCachingDueToBody
        && useFragmentCaching;
  }

  public void setPageFragmentId(PageFragmentId pageFragmentId)
  {
    // Null until set; no constructor assigns it.
    this.pageFragmentId = pageFragmentId;
  }

  public PageFragmentId getPageFragmentId()
  {
    return pageFragmentId;
  }
}
