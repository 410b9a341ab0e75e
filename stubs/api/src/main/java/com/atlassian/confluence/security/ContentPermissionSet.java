/* Stand-in for Confluence's ContentPermissionSet (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

public class ContentPermissionSet
{}
