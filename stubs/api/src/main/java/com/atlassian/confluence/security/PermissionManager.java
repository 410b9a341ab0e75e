/* Stand-in for Confluence's PermissionManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

public class PermissionManager
{}
