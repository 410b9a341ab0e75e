/* Stand-in for Confluence's InvalidSearchException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception
{
  private static final long serialVersionUID = 1L;
}
