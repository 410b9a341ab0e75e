/* Stand-in for Confluence's Namespace (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

public class Namespace
{}
