/* Stand-in for SAL's ResponseException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

/**
 * Raised when a request cannot be made or its response cannot be handled.
 */
public class ResponseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ResponseException(final String message)
  {
    super(message);
  }

  public ResponseException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  public ResponseException(final Throwable cause)
  {
    super(cause);
  }
}
