/* Stand-in for Confluence's Breadcrumb (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.breadcrumbs;

public class Breadcrumb
{}
