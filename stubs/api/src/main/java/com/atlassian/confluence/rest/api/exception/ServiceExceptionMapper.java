/* Stand-in for Confluence's ServiceExceptionMapper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.rest.api.exception;

public class ServiceExceptionMapper
{}
