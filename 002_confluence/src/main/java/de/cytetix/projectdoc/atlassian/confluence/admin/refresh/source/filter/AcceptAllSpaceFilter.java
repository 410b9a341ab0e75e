/*
 * Provides one shared filter that accepts every space, which factories return when no filtering is
 * needed.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.SpaceFilter;

/**
 * A filter that accepts all given spaces.
 */
public final class AcceptAllSpaceFilter implements SpaceFilter
{
  public static final SpaceFilter INSTANCE = new AcceptAllSpaceFilter();

  private AcceptAllSpaceFilter()
  {
  }

  @Override
  public boolean accept(Space space)
  {
    return true;
  }
}
