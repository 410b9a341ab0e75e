/* Stand-in for the Atlassian platform's ReadOnlyApplicationLink (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

import java.net.URI;

/**
 * A link to another application at the URL the host gives. The host keeps no credentials for
 * links, so every authenticated request asks for credentials.
 */
public class ReadOnlyApplicationLink
{
  private final URI rpcUrl;

  public ReadOnlyApplicationLink(final URI rpcUrl)
  {
    this.rpcUrl = rpcUrl;
  }

  public URI getRpcUrl()
  {
    return rpcUrl;
  }

  public ApplicationLinkRequestFactory createAuthenticatedRequestFactory()
  {
    return this::credentialsRequired;
  }

  public ApplicationLinkRequestFactory createNonImpersonatingAuthenticatedRequestFactory()
  {
    return this::credentialsRequired;
  }

  private ApplicationLinkRequest credentialsRequired(final Object methodType, final String url)
      throws CredentialsRequiredException
  {
    throw new CredentialsRequiredException(
        "No credentials are stored for the application link to '" + rpcUrl + "'.");
  }
}
