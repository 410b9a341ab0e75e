/* Stand-in for Confluence's ConfluenceUser (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

/**
 * A user of the host with the key that identifies it. The host creates its
 * stand-in user and hands it to the {@link UserAccessor}.
 */
public class ConfluenceUser implements User
{
  // ********************************* Fields *********************************

  private final String name;

  private final String fullName;

  private final String email;

  private final UserKey key;

  // ****************************** Initializers ******************************

  public ConfluenceUser(final String name, final String fullName,
      final String email, final UserKey key)
  {
    this.name = name;
    this.fullName = fullName;
    this.email = email;
    this.key = key;
  }

  // ********************************* Methods ********************************

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getFullName()
  {
    return fullName;
  }

  @Override
  public String getEmail()
  {
    return email;
  }

  public UserKey getKey()
  {
    return key;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
