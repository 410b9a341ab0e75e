/* Stand-in for Confluence's SearchResults (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

public class SearchResults extends Exception
{
  private static final long serialVersionUID = 1L;
}
