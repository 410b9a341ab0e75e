/* Stand-in for Confluence's ContentType (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.model.content;

/**
 * The type of content.
 */
public enum ContentType
{
  PAGE
}
