/* Stand-in for Confluence's BlogPost (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

public class BlogPost
{}
