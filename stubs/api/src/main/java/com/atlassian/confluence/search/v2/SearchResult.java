/* Stand-in for Confluence's SearchResult (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Handle;

/**
 * One hit of a search, with the values stored in the index.
 */
public class SearchResult
{
  // ********************************* Fields *********************************

  private final String handle;

  private final String spaceKey;

  private final String displayTitle;

  // ****************************** Constructors ******************************

  SearchResult(final String handle, final String spaceKey, final String displayTitle)
  {
    this.handle = handle;
    this.spaceKey = spaceKey;
    this.displayTitle = displayTitle;
  }

  // ********************************* Methods ********************************

  /**
   * @return the handle of the content; its string form is the class name of the content and its
   *         id, joined by a hyphen.
   */
  public Handle getHandle()
  {
    return new Handle()
    {
      @Override
      public String toString()
      {
        return handle;
      }
    };
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getDisplayTitle()
  {
    return displayTitle;
  }
}
