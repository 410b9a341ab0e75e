/* Stand-in for Confluence's BreadcrumbGenerator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.breadcrumbs;

public class BreadcrumbGenerator
{}
