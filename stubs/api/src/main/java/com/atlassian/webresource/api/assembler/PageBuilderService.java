/* Stand-in for the Atlassian platform's PageBuilderService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.webresource.api.assembler;

public class PageBuilderService
{}
