/* Stand-in for Confluence's SpacePermission (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A permission in a space, such as {@code VIEWSPACE}, granted to a group or to
 * a user.
 */
public class SpacePermission
{
  // ********************************* Fields *********************************

  private final String type;

  private final String group;

  private final ConfluenceUser userSubject;

  // ****************************** Initializers ******************************

  /**
   * Creates a permission of the type for the group, or, if the group is
   * {@code null}, for the user.
   */
  public SpacePermission(final String type, final String group,
      final ConfluenceUser userSubject)
  {
    this.type = type;
    this.group = group;
    this.userSubject = userSubject;
  }

  // ********************************* Methods ********************************

  public String getType()
  {
    return type;
  }

  public boolean isGroupPermission()
  {
    return group != null;
  }

  public String getGroup()
  {
    return group;
  }

  public ConfluenceUser getUserSubject()
  {
    return userSubject;
  }
}
