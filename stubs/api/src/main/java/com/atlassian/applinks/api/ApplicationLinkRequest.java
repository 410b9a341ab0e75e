/* Stand-in for the Atlassian platform's ApplicationLinkRequest (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

/**
 * A request made with the credentials of an application link.
 */
public interface ApplicationLinkRequest
{
  void execute(ResponseHandler<? super Response> handler) throws ResponseException;
}
