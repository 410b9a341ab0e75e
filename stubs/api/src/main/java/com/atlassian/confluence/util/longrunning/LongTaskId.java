/* Stand-in for Confluence's LongTaskId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

/**
 * The id of a long running task in the form of the REST API.
 */
public final class LongTaskId
{
  private final String id;

  LongTaskId(final String id)
  {
    this.id = id;
  }

  public String serialise()
  {
    return id;
  }
}
