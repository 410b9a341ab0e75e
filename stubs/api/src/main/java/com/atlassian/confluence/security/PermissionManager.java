/* Stand-in for Confluence's PermissionManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

/**
 * Answers from the user's role: system administrators (members of
 * {@link UserAccessor#ADMINISTRATORS_GROUP}) may do anything; other signed-in
 * users may view and edit; the anonymous user ({@code null}) may view. Content
 * with view permissions set may only be viewed and edited by the groups and
 * users named there, system administrators not excepted.
 */
public class PermissionManager
{
  // ********************************* Fields *********************************

  private final GroupManager groupManager;

  // ****************************** Initializers ******************************

  public PermissionManager(final GroupManager groupManager)
  {
    this.groupManager = groupManager;
  }

  // ********************************* Methods ********************************

  public boolean isSystemAdministrator(final User user)
  {
    return groupManager.hasMembership(
        groupManager.getGroup(UserAccessor.ADMINISTRATORS_GROUP), user);
  }

  /**
   * Tells whether the user may do what the permission names with the target,
   * such as a space or content.
   */
  public boolean hasPermission(final User user, final Permission permission,
      final Object target)
  {
    if (target instanceof ContentEntityObject
        && !isGrantedViewOf((ContentEntityObject) target, user))
    {
      return false;
    }
    if (isSystemAdministrator(user))
    {
      return true;
    }
    // Space permissions are not consulted in this stub, unlike Confluence, where viewing or
    // editing also needs the matching permission of the space.
    switch (permission)
    {
      case VIEW:
        return true;
      case EDIT:
        return user != null;
      default:
        return false;
    }
  }

  /**
   * Tells whether the user may create content of the type in the container,
   * which needs the permission to edit it.
   */
  public boolean hasCreatePermission(final User user, final Object container,
      final Class<?> typeToCreate)
  {
    // The type to create is ignored in this stub and only edit is checked; Confluence decides by
    // that type, such as pages or blog posts.
    return hasPermission(user, Permission.EDIT, container);
  }

  private boolean isGrantedViewOf(final ContentEntityObject entity,
      final User user)
  {
    final ContentPermissionSet permissions =
        entity.getContentPermissionSet(ContentPermission.VIEW_PERMISSION);
    if (permissions == null || permissions.size() == 0)
    {
      return true;
    }
    for (final ContentPermission permission : permissions)
    {
      if (permission.isGroupPermission()
          ? groupManager.hasMembership(
              groupManager.getGroup(permission.getGroupName()), user)
          : user != null
              && user.getName().equals(permission.getUserSubject().getName()))
      {
        return true;
      }
    }
    return false;
  }
}
