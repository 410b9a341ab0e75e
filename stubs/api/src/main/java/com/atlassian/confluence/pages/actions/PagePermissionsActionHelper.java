/* Stand-in for Confluence's PagePermissionsActionHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes content permissions from comma-separated group and user names, as
 * entered in the page permission form.
 */
public class PagePermissionsActionHelper
{
  // ********************************* Fields *********************************

  private final UserAccessor userAccessor;

  // ****************************** Initializers ******************************

  /**
   * @param user the user who sets the permissions.
   * @param userAccessor finds the users named.
   */
  public PagePermissionsActionHelper(final ConfluenceUser user,
      final UserAccessor userAccessor)
  {
    this.userAccessor = userAccessor;
  }

  // ********************************* Methods ********************************

  /**
   * Returns one permission of the type for each group and for each known user
   * of the comma-separated names; unknown users are skipped.
   */
  public List<ContentPermission> createPermissions(final String type,
      final String groupNames, final String userNames)
  {
    final List<ContentPermission> permissions = new ArrayList<>();
    for (final String groupName : StringUtils.split(StringUtils.defaultString(groupNames), ','))
    {
      if (StringUtils.isNotBlank(groupName))
      {
        permissions.add(new ContentPermission(type, groupName.trim(), null));
      }
    }
    for (final String userName : StringUtils.split(StringUtils.defaultString(userNames), ','))
    {
      final ConfluenceUser user = userAccessor.getUserByName(userName.trim());
      if (user != null)
      {
        permissions.add(new ContentPermission(type, null, user));
      }
    }
    return permissions;
  }
}
