/* Stand-in for the Atlassian platform's CacheManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the caches of the host by name, creating each on first use.
 */
public class CacheManager
{
  // ********************************* Fields *********************************

  private final Map<String, Cache<?, ?>> caches = new HashMap<>();

  private final Map<String, ManagedCache> managedCaches = new HashMap<>();

  // ********************************* Methods ********************************

  @SuppressWarnings("unchecked")
  public synchronized <K, V> Cache<K, V> getCache(final String name)
  {
    return (Cache<K, V>) caches.computeIfAbsent(name, Cache::new);
  }

  /**
   * Returns the settings of the cache of the name.
   */
  public synchronized ManagedCache getManagedCache(final String name)
  {
    getCache(name);
    return managedCaches.computeIfAbsent(name, ManagedCache::new);
  }
}
