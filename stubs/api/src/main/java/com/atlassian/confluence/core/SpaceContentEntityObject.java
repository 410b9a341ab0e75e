/* Stand-in for Confluence's SpaceContentEntityObject (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

/**
 * Content that belongs to a space.
 */
public abstract class SpaceContentEntityObject extends ContentEntityObject
{
  // ********************************* Fields *********************************

  private Space space;

  // ********************************* Methods ********************************

  public Space getSpace()
  {
    return space;
  }

  public void setSpace(final Space space)
  {
    this.space = space;
  }

  /**
   * Returns the key of the space, or {@code null} if the content has none.
   */
  public String getSpaceKey()
  {
    return space != null ? space.getKey() : null;
  }
}
