/* Stand-in for Confluence's PredefinedSearchBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ISearch;

/**
 * Builds searches from search parameters.
 */
public class PredefinedSearchBuilder
{
  /**
   * @param params the query, spaces and content type of the search.
   * @param startIndex the index of the first result to return.
   * @param numberOfResults the maximum number of results to return.
   * @return the search, run by the search manager.
   */
  public ISearch buildSiteSearch(final SearchQueryParameters params, final int startIndex,
      final Integer numberOfResults)
  {
    final ContentTypeEnum contentType = params.getContentType();
    return new ISearch(params.getQuery(), params.getSpaceKeys(),
        contentType != null ? contentType.getRepresentation() : null, startIndex,
        numberOfResults.intValue());
  }
}
