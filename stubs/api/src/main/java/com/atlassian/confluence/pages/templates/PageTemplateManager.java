/* Stand-in for Confluence's PageTemplateManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.templates;

public class PageTemplateManager
{}
