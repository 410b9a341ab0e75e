/*
 * Provides one shared filter that accepts every page, which factories return when no filtering is
 * needed.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;

/**
 * A filter that accepts all given pages.
 */
public final class AcceptAllPageFilter implements PageFilter
{
  public static final PageFilter INSTANCE = new AcceptAllPageFilter();

  private AcceptAllPageFilter()
  {
  }

  @Override
  public boolean accept(Page page)
  {
    return true;
  }
}
