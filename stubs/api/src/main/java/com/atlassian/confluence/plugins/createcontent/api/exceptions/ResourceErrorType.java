/* Stand-in for Confluence's ResourceErrorType (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.exceptions;

public enum ResourceErrorType
{}
