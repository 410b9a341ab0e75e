/* Stand-in for the Atlassian platform's Handle (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.bonnie;

public class Handle
{}
