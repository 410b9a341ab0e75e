/* Stand-in for the Atlassian platform's Group (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.user;

/**
 * A named group of users; the members are kept by the {@link GroupManager}.
 */
public class Group
{
  // ********************************* Fields *********************************

  private final String name;

  // ****************************** Initializers ******************************

  public Group(final String name)
  {
    this.name = name;
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }
}
