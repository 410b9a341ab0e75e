/*
 * Joins several page filters with AND, leaving out accept-all entries and avoiding a compound
 * filter when none are left.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that accepts a page only if all given filters accept it.
 */
public final class CompoundPageFilter implements PageFilter
{
  // ********************************* Fields *********************************

  private final List<PageFilter> filters;

  // ***************************** Initialization *****************************

  private CompoundPageFilter(final List<PageFilter> filters)
  {
    this.filters = filters;
  }

  public static PageFilter create(final PageFilter... filters)
  {
    // A null or empty argument list gives the shared accept-all filter.
    if (filters == null || filters.length <= 0)
    {
      return AcceptAllPageFilter.INSTANCE;
    }

    final List<PageFilter> list = new ArrayList<PageFilter>(filters.length);

    for (final PageFilter filter : filters)
    {
      // The exact-class check drops accept-all entries because they cannot change the result. For
      // example, create(AcceptAllPageFilter.INSTANCE, f) wraps just [f].
      if (AcceptAllPageFilter.class != filter.getClass())
      {
        list.add(filter);
      }
    }

    // When every argument was accept-all, the shared instance is returned instead of an empty
    // compound.
    if (list.isEmpty())
    {
      return AcceptAllPageFilter.INSTANCE;
    }
    else
    {
      return new CompoundPageFilter(list);
    }
  }

  // ********************************* Methods ********************************

  @Override
  public boolean accept(final Page page)
  {
    // Filters run in the order given and stop at the first rejection, so placing cheap filters
    // first saves work.
    for (final PageFilter filter : filters)
    {
      if (!filter.accept(page))
      {
        return false;
      }
    }

    return true;
  }
}
