/*
 * Filters pages by whether a given user may view them, falling back to the accept-all filter when
 * there is no user.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

/**
 * The constructor is private, so instances come only from create with a non-null user. Because of
 * that, accept can call the user without a null check.
 */
public final class AccessPrivilegePageFilter implements PageFilter
{
  private final ProjectdocUser user;

  private AccessPrivilegePageFilter(final ProjectdocUser user)
  {
    this.user = user;
  }

  public static PageFilter createWithoutChecks()
  {
    return AcceptAllPageFilter.INSTANCE;
  }

  public static PageFilter create(@Nullable final ProjectdocUser user)
  {
    // A null user means no permission check at all, not a rejection of every page.
    if (null != user)
    {
      return new AccessPrivilegePageFilter(user);
    }
    else
    {
      return createWithoutChecks();
    }
  }

  /**
   * The admin variant applies no checks, the same as having no user.
   */
  public static PageFilter createAdmin()
  {
    return createWithoutChecks();
  }

  @Override
  public boolean accept(final Page page)
  {
    // Only view permission is checked here, not edit or admin rights.
    return user.hasPermissionsToView(page);
  }
}
