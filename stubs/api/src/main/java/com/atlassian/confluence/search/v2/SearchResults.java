/* Stand-in for Confluence's SearchResults (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The hits of a search, in the order of the search.
 */
public class SearchResults implements Iterable<SearchResult>
{
  private final List<SearchResult> results;

  SearchResults(final List<SearchResult> results)
  {
    this.results = Collections.unmodifiableList(results);
  }

  public List<SearchResult> getAll()
  {
    return results;
  }

  public int size()
  {
    return results.size();
  }

  @Override
  public Iterator<SearchResult> iterator()
  {
    return results.iterator();
  }
}
