/* Stand-in for Confluence's Page (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

public interface Page
{}
