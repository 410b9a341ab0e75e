/* Stand-in for Confluence's PagePermissionsActionHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.actions;

public class PagePermissionsActionHelper
{}
