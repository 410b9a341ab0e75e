/* Stand-in for SAL's ResponseHandler (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

/**
 * Handles the response of a request.
 */
public interface ResponseHandler<T extends Response>
{
  void handle(T response) throws ResponseException;
}
