/* Stand-in for SAL's RequestFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

public class RequestFactory
{}
