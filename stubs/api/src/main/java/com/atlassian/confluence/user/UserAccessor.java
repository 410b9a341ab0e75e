/* Stand-in for Confluence's UserAccessor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.user;

public class UserAccessor
{}
