/* Stand-in for Confluence's ContentService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.content;

public class ContentService
{}
