/* Stand-in for the Atlassian platform's Cache (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named cache in memory.
 *
 * @param <K> the type of the keys.
 * @param <V> the type of the values.
 */
public class Cache<K, V>
{
  // ********************************* Fields *********************************

  private final String name;

  private final Map<K, V> entries = new ConcurrentHashMap<>();

  // ****************************** Initializers ******************************

  Cache(final String name)
  {
    this.name = name;
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }

  /**
   * Returns the value of the key, or {@code null}.
   */
  public V get(final K key)
  {
    return entries.get(key);
  }

  public void put(final K key, final V value)
  {
    entries.put(key, value);
  }

  public boolean containsKey(final K key)
  {
    return entries.containsKey(key);
  }

  public void remove(final K key)
  {
    entries.remove(key);
  }

  public void removeAll()
  {
    entries.clear();
  }

  /**
   * Returns a copy of the keys.
   */
  public Collection<K> getKeys()
  {
    return new ArrayList<>(entries.keySet());
  }
}
