/* Stand-in for Confluence's ContentService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.content;

/**
 * The service of content; the project only hands it on and calls none of its
 * members.
 */
public class ContentService
{
}
