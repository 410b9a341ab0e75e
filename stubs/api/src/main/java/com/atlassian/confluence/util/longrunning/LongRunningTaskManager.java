/* Stand-in for Confluence's LongRunningTaskManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

public class LongRunningTaskManager
{}
