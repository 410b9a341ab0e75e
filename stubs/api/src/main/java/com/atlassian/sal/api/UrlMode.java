/* Stand-in for SAL's UrlMode (host API, not on Maven Central): only the constants this project names. */
package com.atlassian.sal.api;

/**
 * The form in which a URL of the host is asked for.
 */
public enum UrlMode
{
  RELATIVE_CANONICAL;
}
