/* Stand-in for Confluence's UserAccessor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.user.GroupManager;

/**
 * Holds the one stand-in user of the host, who is a system administrator
 * (member of {@link #ADMINISTRATORS_GROUP}).
 */
public class UserAccessor
{
  // ******************************** Constants *******************************

  /**
   * The group whose members are system administrators.
   */
  public static final String ADMINISTRATORS_GROUP = "confluence-administrators";

  // ********************************* Fields *********************************

  private final ConfluenceUser user;

  // ****************************** Initializers ******************************

  /**
   * Holds the given stand-in user and makes it a member of the administrators
   * group.
   */
  public UserAccessor(final GroupManager groupManager, final ConfluenceUser user)
  {
    this.user = user;
    groupManager.addMembership(
        groupManager.createGroup(ADMINISTRATORS_GROUP), user);
  }

  // ********************************* Methods ********************************

  /**
   * Returns the user of the given name, or {@code null} if there is none.
   */
  public ConfluenceUser getUserByName(final String name)
  {
    return user.getName().equals(name) ? user : null;
  }

  /**
   * Returns the preferences of the user (or of the anonymous user, if
   * {@code null}): the server's time zone.
   */
  public ConfluenceUserPreferences getConfluenceUserPreferences(
      final ConfluenceUser user)
  {
    // Ignores the user, unlike Confluence, which gives each user's own preferences and time zone.
    return new ConfluenceUserPreferences(
        TimeZone.getInstance(java.util.TimeZone.getDefault()));
  }
}
