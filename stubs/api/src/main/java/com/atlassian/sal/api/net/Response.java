/* Stand-in for SAL's Response (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

public interface Response
{}
