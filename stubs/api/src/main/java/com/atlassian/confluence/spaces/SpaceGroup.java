/* Stand-in for Confluence's SpaceGroup (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

/**
 * A named group of spaces.
 */
public class SpaceGroup
{
  // ********************************* Fields *********************************

  private final String name;

  // ****************************** Initializers ******************************

  public SpaceGroup(final String name)
  {
    this.name = name;
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }
}
