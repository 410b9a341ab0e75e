/* Stand-in for Confluence's SpaceStatus (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

/**
 * The status of a space.
 */
public enum SpaceStatus
{
  CURRENT, ARCHIVED
}
