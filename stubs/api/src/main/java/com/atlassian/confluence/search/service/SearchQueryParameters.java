/* Stand-in for Confluence's SearchQueryParameters (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.service;

import java.util.Set;

/**
 * The parameters of a site search: a query string in Lucene's query syntax, the spaces and the
 * content type to restrict it to.
 */
public class SearchQueryParameters
{
  // ********************************* Fields *********************************

  private final String query;

  private Set<String> spaceKeys;

  private ContentTypeEnum contentType;

  // ****************************** Constructors ******************************

  /**
   * Parameters without a query: the search is restricted by space and content type only.
   */
  public SearchQueryParameters()
  {
    this(null);
  }

  public SearchQueryParameters(final String query)
  {
    this.query = query;
  }

  // ********************************* Methods ********************************

  public String getQuery()
  {
    return query;
  }

  public Set<String> getSpaceKeys()
  {
    return spaceKeys;
  }

  public void setSpaceKeys(final Set<String> spaceKeys)
  {
    this.spaceKeys = spaceKeys;
  }

  public ContentTypeEnum getContentType()
  {
    return contentType;
  }

  public void setContentType(final ContentTypeEnum contentType)
  {
    this.contentType = contentType;
  }
}
