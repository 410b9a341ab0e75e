/* Stand-in for SAL's Request (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

public class Request
{}
