/*
 * Joins several space filters with AND, leaving out accept-all entries and avoiding a compound
 * filter when none are left.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.SpaceFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that accepts a space only if all given filters accept it.
 */
public final class CompoundSpaceFilter implements SpaceFilter
{
  // ********************************* Fields *********************************

  private final List<SpaceFilter> filters;

  // ***************************** Initialization *****************************

  private CompoundSpaceFilter(final List<SpaceFilter> filters)
  {
    this.filters = filters;
  }

  public static SpaceFilter create(final SpaceFilter... filters)
  {
    // A null or empty argument list gives the shared accept-all filter.
    if (filters == null || filters.length <= 0)
    {
      return AcceptAllSpaceFilter.INSTANCE;
    }

    final List<SpaceFilter> list = new ArrayList<SpaceFilter>(filters.length);

    for (final SpaceFilter filter : filters)
    {
      // Accept-all entries are removed by exact class. For example,
      // create(AcceptAllSpaceFilter.INSTANCE, f) wraps only [f].
      if (AcceptAllSpaceFilter.class != filter.getClass())
      {
        list.add(filter);
      }
    }

    // When no real filter remains, the shared instance is returned instead of an empty compound.
    if (list.isEmpty())
    {
      return AcceptAllSpaceFilter.INSTANCE;
    }
    else
    {
      return new CompoundSpaceFilter(list);
    }
  }

  // ********************************* Methods ********************************

  @Override
  public boolean accept(final Space space)
  {
    // Filters run in the order given, and the first rejection ends the check.
    for (final SpaceFilter filter : filters)
    {
      if (!filter.accept(space))
      {
        return false;
      }
    }

    return true;
  }
}
