/* Stand-in for SAL's ReturningResponseHandler (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<T0, T1>
{}
