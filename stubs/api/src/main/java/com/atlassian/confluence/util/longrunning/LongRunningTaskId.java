/* Stand-in for Confluence's LongRunningTaskId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

import java.util.UUID;

/**
 * The id of a long running task; its string form is what {@link #valueOf(String)} reads.
 */
public final class LongRunningTaskId
{
  private final String id;

  private LongRunningTaskId(final String id)
  {
    this.id = id;
  }

  static LongRunningTaskId create()
  {
    return new LongRunningTaskId(UUID.randomUUID().toString());
  }

  public static LongRunningTaskId valueOf(final String id)
  {
    return new LongRunningTaskId(id);
  }

  public LongTaskId asLongTaskId()
  {
    return new LongTaskId(id);
  }

  @Override
  public boolean equals(final Object object)
  {
    return object instanceof LongRunningTaskId && id.equals(((LongRunningTaskId) object).id);
  }

  @Override
  public int hashCode()
  {
    return id.hashCode();
  }

  @Override
  public String toString()
  {
    return id;
  }
}
