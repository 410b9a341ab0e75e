/* Stand-in for the Atlassian platform's CredentialsRequiredException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

/**
 * Raised when a request on an application link needs credentials that are not at hand.
 */
public class CredentialsRequiredException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CredentialsRequiredException(final String message)
  {
    super(message);
  }
}
