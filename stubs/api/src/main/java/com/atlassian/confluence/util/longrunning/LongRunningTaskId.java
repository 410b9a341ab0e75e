/* Stand-in for Confluence's LongRunningTaskId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

public class LongRunningTaskId
{}
