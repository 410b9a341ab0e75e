/* Stand-in for SAL's Message (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.message;

/**
 * A message reported to the host, e.g. by an upgrade task.
 */
public interface Message
{}
