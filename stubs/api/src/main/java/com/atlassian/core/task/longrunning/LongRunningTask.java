/* Stand-in for the Atlassian platform's LongRunningTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.core.task.longrunning;

public class LongRunningTask
{}
