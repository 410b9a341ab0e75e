/* Stand-in for SAL's LoginUriProvider (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers where to sign in: the login page with the page asked for as its
 * destination. Sign-in itself is not rebuilt (the host serves no login page).
 */
public class LoginUriProvider
{
  public URI getLoginUri(final URI returnUri)
  {
    return URI.create("/login.action?os_destination="
        + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
  }
}
