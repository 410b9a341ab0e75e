/* Stand-in for the Atlassian platform's GroupManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the groups and the names of their members in memory.
 */
public class GroupManager
{
  // ********************************* Fields *********************************

  private final Map<String, Group> groups = new HashMap<>();

  private final Map<String, Set<String>> members = new HashMap<>();

  // ********************************* Methods ********************************

  /**
   * Returns the group of the given name, or {@code null} if there is none.
   */
  public synchronized Group getGroup(final String groupName)
  {
    return groups.get(groupName);
  }

  /**
   * Creates the group of the given name, or returns the one that exists.
   */
  public synchronized Group createGroup(final String groupName)
  {
    return groups.computeIfAbsent(groupName, Group::new);
  }

  /**
   * Makes the user a member of the group.
   */
  public synchronized void addMembership(final Group group, final User user)
  {
    members.computeIfAbsent(group.getName(), k -> new HashSet<>())
        .add(user.getName());
  }

  /**
   * Tells whether the user is a member of the group; the anonymous user
   * ({@code null}) is a member of no group.
   */
  public synchronized boolean hasMembership(final Group group, final User user)
  {
    if (group == null || user == null)
    {
      return false;
    }
    final Set<String> names = members.get(group.getName());
    return names != null && names.contains(user.getName());
  }
}
