/* Stand-in for Confluence's SearchQueryParameters (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.service;

public class SearchQueryParameters
{}
