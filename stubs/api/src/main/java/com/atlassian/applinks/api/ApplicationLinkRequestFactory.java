/* Stand-in for the Atlassian platform's ApplicationLinkRequestFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

/**
 * Creates requests that carry the credentials of an application link.
 */
public interface ApplicationLinkRequestFactory
{
  ApplicationLinkRequest createRequest(Request.MethodType methodType, String url)
      throws CredentialsRequiredException;
}
