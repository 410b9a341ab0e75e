/* Stand-in for Confluence's Draft (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

public class Draft
{}
