/* Stand-in for Confluence's ContentEntitySimulacrum (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * Content that is not stored, such as the preview of a template, rendered as
 * if it were in the given space.
 */
public class ContentEntitySimulacrum extends ContentEntityObject
{
  // ********************************* Fields *********************************

  private final String spaceKey;

  // ****************************** Initializers ******************************

  public ContentEntitySimulacrum(final String spaceKey)
  {
    this.spaceKey = spaceKey;
  }

  // ********************************* Methods ********************************

  public String getSpaceKey()
  {
    return spaceKey;
  }

  @Override
  public String getType()
  {
    return "simulacrum";
  }

  /**
   * Returns {@code null}: content that is not stored has no view.
   */
  @Override
  public String getUrlPath()
  {
    return null;
  }
}
