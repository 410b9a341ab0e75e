/* Stand-in for SAL's LoginUriProvider (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.auth;

import java.net.URI;

/**
 * Answers where to sign in. Sign-in is not rebuilt: the stand-in user is always signed in, so the
 * way to sign in leads straight back to the page asked for.
 */
public class LoginUriProvider
{
  public URI getLoginUri(final URI returnUri)
  {
    return returnUri;
  }
}
