/*
 * Keeps a name-to-value map in Confluence's per-thread request cache under this class's name, so a
 * value set in one part of a task can be read elsewhere on the same thread. The map is created on
 * first access by create, setInContext or getFromContext, and dispose removes it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.platform;

import com.atlassian.confluence.util.RequestCacheThreadLocal;

import java.util.HashMap;
import java.util.Map;

/**
 * Captures parameters that must be single-use in the task context.
 */
public class ProjectdocLongRunningTaskContext // NOSONAR
{
  // ********************************* Constants ******************************

  /**
   * Key to map thread local request cache. This way we have a typesafe
   * collection.
   */
  private static final String KEY =
      ProjectdocLongRunningTaskContext.class.getName();

  // ********************************* Methods ********************************

  public static Map<String, Object> create()
  {
    return getMap();
  }

  public static void setInContext(final String name, final Object value)
  {
    final Map<String, Object> map = getMap();
    map.put(name, value);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> getMap()
  {
    final Map<Object, Object> local =
        RequestCacheThreadLocal.getRequestCache();
    final Object inputContext = local.get(KEY);
    Map<String, Object> map = (Map<String, Object>) inputContext;
    // Stores the new map at once, so later calls on the same thread get the same instance.
    if (inputContext == null)
    {
      map = new HashMap<String, Object>();
      local.put(KEY, map);
    }
    return map;
  }

  public static Object getFromContext(final String name)
  {
    final Map<String, Object> map = getMap();
    return map.get(name);
  }

  /**
   * True only between the first of those accesses and dispose; a call to getFromContext alone is
   * enough to make it true.
   */
  public static boolean isLongRunningTaskContext()
  {
    final Map<Object, Object> local =
        RequestCacheThreadLocal.getRequestCache();
    return null != local.get(KEY);
  }

  public static void dispose()
  {
    final Map<Object, Object> local =
        RequestCacheThreadLocal.getRequestCache();
    local.remove(KEY);
  }
}
