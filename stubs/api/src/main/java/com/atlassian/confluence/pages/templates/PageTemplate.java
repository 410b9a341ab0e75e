/* Stand-in for Confluence's PageTemplate (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.templates;

public class PageTemplate
{}
