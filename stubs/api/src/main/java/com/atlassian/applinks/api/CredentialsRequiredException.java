/* Stand-in for the Atlassian platform's CredentialsRequiredException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception
{
  private static final long serialVersionUID = 1L;
}
