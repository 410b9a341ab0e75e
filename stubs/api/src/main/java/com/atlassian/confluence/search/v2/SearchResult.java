/* Stand-in for Confluence's SearchResult (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

public class SearchResult
{}
