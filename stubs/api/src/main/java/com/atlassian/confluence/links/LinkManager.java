/* Stand-in for Confluence's LinkManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.links;

public class LinkManager
{}
