/* Stand-in for SAL's ReturningResponseHandler (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

/**
 * Handles the response of a request and returns a result.
 */
public interface ReturningResponseHandler<T extends Response, R>
{
  R handle(T response) throws ResponseException;
}
