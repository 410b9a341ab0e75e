/* Stand-in for Confluence's PageAware (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.actions;

public interface PageAware
{}
