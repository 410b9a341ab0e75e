/* Stand-in for SAL's UrlMode (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api;

public enum UrlMode
{}
