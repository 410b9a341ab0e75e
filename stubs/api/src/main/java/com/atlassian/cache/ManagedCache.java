/* Stand-in for the Atlassian platform's ManagedCache (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * The settings of a cache. The caches of the host are local to its one node;
 * the settings are held for the administrator and not applied to the
 * entries.
 */
public class ManagedCache
{
  // ********************************* Fields *********************************

  private final String name;

  private Integer maxEntries;

  private long expireAfterAccessMillis;

  private long expireAfterWriteMillis;

  // ****************************** Initializers ******************************

  ManagedCache(final String name)
  {
    this.name = name;
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }

  public boolean isLocal()
  {
    return true;
  }

  public boolean isReplicateAsynchronously()
  {
    return false;
  }

  public boolean isReplicateViaCopy()
  {
    return false;
  }

  public boolean isFlushable()
  {
    return true;
  }

  /**
   * Returns the maximum number of entries, {@code null} if none is set.
   */
  public synchronized Integer currentMaxEntries()
  {
    return maxEntries;
  }

  public synchronized boolean updateMaxEntries(final int maxEntries)
  {
    this.maxEntries = maxEntries;
    return true;
  }

  public synchronized boolean updateExpireAfterAccess(final long time,
      final TimeUnit unit)
  {
    this.expireAfterAccessMillis = unit.toMillis(time);
    return true;
  }

  public synchronized boolean updateExpireAfterWrite(final long time,
      final TimeUnit unit)
  {
    this.expireAfterWriteMillis = unit.toMillis(time);
    return true;
  }
}
