/* Stand-in for Confluence's ContentStatus (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

/**
 * The status of content.
 */
public enum ContentStatus
{
  CURRENT, TRASHED, HISTORICAL
}
