/* Stand-in for the Atlassian platform's BandanaManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps values by context and key in memory.
 */
public class BandanaManager
{
  // ********************************* Fields *********************************

  private final Map<Object, Map<String, Object>> values = new HashMap<>();

  // ********************************* Methods ********************************

  public synchronized void setValue(final BandanaContext context,
      final String key, final Object value)
  {
    values.computeIfAbsent(contextId(context), k -> new HashMap<>()).put(key,
        value);
  }

  /**
   * Returns the value of the key in the context or, if there is none, in its
   * parent contexts; {@code null} if none has one.
   */
  public synchronized Object getValue(final BandanaContext context,
      final String key)
  {
    for (BandanaContext current = context; current != null; current =
        current.hasParentContext() ? current.getParentContext() : null)
    {
      final Map<String, Object> contextValues = values.get(contextId(current));
      if (contextValues != null && contextValues.containsKey(key))
      {
        return contextValues.get(key);
      }
    }
    return null;
  }

  public synchronized void removeValue(final BandanaContext context,
      final String key)
  {
    final Map<String, Object> contextValues = values.get(contextId(context));
    if (contextValues != null)
    {
      contextValues.remove(key);
    }
  }

  private static Object contextId(final BandanaContext context)
  {
    return context instanceof KeyedBandanaContext
        ? ((KeyedBandanaContext) context).getContextKey() : context;
  }
}
