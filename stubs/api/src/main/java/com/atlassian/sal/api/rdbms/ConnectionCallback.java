/* Stand-in for SAL's ConnectionCallback (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.rdbms;

public interface ConnectionCallback<T>
{}
