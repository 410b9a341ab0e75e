/* Stand-in for Confluence's ContentPermission (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

public class ContentPermission
{}
