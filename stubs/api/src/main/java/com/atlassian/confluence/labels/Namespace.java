/* Stand-in for Confluence's Namespace (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

/**
 * The namespace of a label, named by its prefix.
 */
public final class Namespace
{
  // ******************************** Constants *******************************

  /**
   * Labels anyone sets on content.
   */
  public static final Namespace GLOBAL = new Namespace("global");

  /**
   * Labels of spaces, such as space categories.
   */
  public static final Namespace TEAM = new Namespace("team");

  // ********************************* Fields *********************************

  private final String prefix;

  // ****************************** Initializers ******************************

  private Namespace(final String prefix)
  {
    this.prefix = prefix;
  }

  // ********************************* Methods ********************************

  @Override
  public String toString()
  {
    return prefix;
  }
}
