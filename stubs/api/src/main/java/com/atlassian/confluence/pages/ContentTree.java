/* Stand-in for Confluence's ContentTree (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

public class ContentTree
{}
