/* Stand-in for Confluence's InvalidSearchException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

/**
 * Thrown when a search cannot be run, for example because its query string does not parse.
 */
public class InvalidSearchException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidSearchException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
