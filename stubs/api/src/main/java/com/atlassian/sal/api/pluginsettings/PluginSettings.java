/* Stand-in for SAL's PluginSettings (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings held in memory as values per key.
 */
public class PluginSettings
{
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  /**
   * Returns the value stored under the key, or {@code null} if there is none.
   */
  public Object get(final String key)
  {
    return values.get(key);
  }

  /**
   * Stores the value under the key; a {@code null} value removes the key.
   *
   * @return the value stored before, or {@code null}.
   */
  public Object put(final String key, final Object value)
  {
    // Any value type is kept here; SAL throws IllegalArgumentException for values other than
    // String, List, Properties or Map.
    return value == null ? values.remove(key) : values.put(key, value);
  }
}
