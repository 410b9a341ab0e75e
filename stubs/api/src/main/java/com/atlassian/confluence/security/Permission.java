/* Stand-in for Confluence's Permission (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

public class Permission
{}
