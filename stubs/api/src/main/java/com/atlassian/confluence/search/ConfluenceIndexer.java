/* Stand-in for Confluence's ConfluenceIndexer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search;

public class ConfluenceIndexer extends Exception
{
  private static final long serialVersionUID = 1L;
}
