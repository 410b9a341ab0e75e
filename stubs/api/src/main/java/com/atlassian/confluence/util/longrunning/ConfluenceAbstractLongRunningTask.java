/* Stand-in for Confluence's ConfluenceAbstractLongRunningTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

public class ConfluenceAbstractLongRunningTask
{}
