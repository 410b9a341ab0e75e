/*
 * Filters spaces by whether a given user may administer them, falling back to the accept-all
 * filter when there is no user.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.SpaceFilter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

public final class AccessPrivilegeSpaceFilter implements SpaceFilter
{
  private final ProjectdocUser user;

  private AccessPrivilegeSpaceFilter(final ProjectdocUser user)
  {
    this.user = user;
  }

  public static SpaceFilter createWithoutChecks()
  {
    return AcceptAllSpaceFilter.INSTANCE;
  }

  public static SpaceFilter create(@Nullable final ProjectdocUser user)
  {
    // A null user skips the check, and every space is accepted.
    if (null != user)
    {
      return new AccessPrivilegeSpaceFilter(user);
    }
    else
    {
      return createWithoutChecks();
    }
  }

  @Override
  public boolean accept(final Space space)
  {
    // This checks admin rights on the space, which is stricter than the view check that the page
    // filter makes.
    return user.hasPermissionsToAdminister(space);
  }
}
