/* Stand-in for Confluence's ContentPermission (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A permission on content, granted to a group or to a user.
 */
public class ContentPermission
{
  // ******************************** Constants *******************************

  public static final String VIEW_PERMISSION = "View";

  // ********************************* Fields *********************************

  private final String type;

  private final String groupName;

  private final ConfluenceUser userSubject;

  // ****************************** Initializers ******************************

  /**
   * Creates a permission of the type for the group, or, if the group name is
   * {@code null}, for the user.
   */
  public ContentPermission(final String type, final String groupName,
      final ConfluenceUser userSubject)
  {
    this.type = type;
    this.groupName = groupName;
    this.userSubject = userSubject;
  }

  // ********************************* Methods ********************************

  public String getType()
  {
    return type;
  }

  public boolean isGroupPermission()
  {
    return groupName != null;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public ConfluenceUser getUserSubject()
  {
    return userSubject;
  }
}
