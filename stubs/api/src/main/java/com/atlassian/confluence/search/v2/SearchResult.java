/* Stand-in for Confluence's SearchResult (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Handle;

/**
 * One hit of a search, with the values stored in the index.
 */
public class SearchResult
{
  // ********************************* Fields *********************************

  private final String className;

  private final long id;

  private final String spaceKey;

  private final String displayTitle;

  // ****************************** Constructors ******************************

  SearchResult(final String className, final long id, final String spaceKey,
      final String displayTitle)
  {
    this.className = className;
    this.id = id;
    this.spaceKey = spaceKey;
    this.displayTitle = displayTitle;
  }

  // ********************************* Methods ********************************

  /**
   * @return the handle of the content: its class name and id.
   */
  public Handle getHandle()
  {
    return new Handle(className, id);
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
