/* Stand-in for Confluence's ISearch (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

import java.util.Set;

/**
 * A search built by the predefined search builder and run by the search manager.
 */
public class ISearch
{
  // ********************************* Fields *********************************

  private final String query;

  private final Set<String> spaceKeys;

  private final String contentType;

  private final int startOffset;

  private final int limit;

  // ****************************** Constructors ******************************

  /**
   * @param query the query string in Lucene's query syntax; blank for all documents.
   * @param spaceKeys the keys of the spaces to search in; <code>null</code> or empty for all.
   * @param contentType the value of the field <code>type</code> to restrict to, or
   *          <code>null</code>.
   * @param startOffset the index of the first result to return.
   * @param limit the maximum number of results to return.
   */
  public ISearch(final String query, final Set<String> spaceKeys, final String contentType,
      final int startOffset, final int limit)
  {
    this.query = query;
    this.spaceKeys = spaceKeys;
    this.contentType = contentType;
    this.startOffset = startOffset;
    this.limit = limit;
  }

  // ********************************* Methods ********************************

  String getQuery()
  {
    return query;
  }

  Set<String> getSpaceKeys()
  {
    return spaceKeys;
  }

  String getContentType()
  {
    return contentType;
  }

  int getStartOffset()
  {
    return startOffset;
  }

  int getLimit()
  {
    return limit;
  }
}
