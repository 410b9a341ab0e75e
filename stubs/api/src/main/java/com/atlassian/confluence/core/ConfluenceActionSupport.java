/* Stand-in for Confluence's ConfluenceActionSupport (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the host's actions, a WebWork action.
 */
public class ConfluenceActionSupport extends ActionSupport
{
  // ******************************** Constants *******************************

  private static final long serialVersionUID = 1L;

  // ********************************* Methods ********************************

  /**
   * Returns the space permission types the user needs to run the action; the
   * base action needs none.
   */
  protected List<String> getPermissionTypes()
  {
    return new ArrayList<>();
  }

  /**
   * Adds the permission type to the list, unless it is there already.
   */
  protected void addPermissionTypeTo(final String permissionType,
      final List<String> permissionTypes)
  {
    if (!permissionTypes.contains(permissionType))
    {
      permissionTypes.add(permissionType);
    }
  }

  /**
   * Tells whether no user is signed in.
   */
  public boolean isAnonymousUser()
  {
    return AuthenticatedUserThreadLocal.get() == null;
  }
}
