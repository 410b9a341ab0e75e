/*
 * Accepts a page only when its space key is one of a fixed set of keys.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A filter that accepts all pages that belong to one of the given spaces.
 */
public class AcceptedSpacePageFilter implements PageFilter
{
  // ********************************* Fields *********************************

  private final Set<String> acceptedSpaceKeys;

  // ***************************** Initialization *****************************

  private AcceptedSpacePageFilter(final Collection<String> acceptedSpaceKeys)
  {
    // The keys are copied into a HashSet, so later changes to the caller's collection have no
    // effect, and lookups stay fast.
    this.acceptedSpaceKeys = new HashSet<String>(acceptedSpaceKeys);
  }

  public static PageFilter create(final Collection<String> acceptedSpaceKeys)
  {
    // No keys means accept every page rather than reject every page.
    if (acceptedSpaceKeys == null || acceptedSpaceKeys.isEmpty())
    {
      return AcceptAllPageFilter.INSTANCE;
    }
    else
    {
      return new AcceptedSpacePageFilter(acceptedSpaceKeys);
    }
  }

  // ********************************* Methods ********************************

  @Override
  public boolean accept(final Page page)
  {
    // The match is on the exact key string, so a key with different case does not match.
    return acceptedSpaceKeys.contains(page.getSpaceKey());
  }
}
