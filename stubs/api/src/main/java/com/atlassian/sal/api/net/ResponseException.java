/* Stand-in for SAL's ResponseException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
  private static final long serialVersionUID = 1L;
}
