/* Stand-in for Confluence's RequestCacheThreadLocal (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache for the request served by the current thread. The host puts the
 * request's context path and correlation id into it and clears it when the
 * request is done.
 */
public final class RequestCacheThreadLocal
{
  // ******************************** Constants *******************************

  public static final String CONTEXT_PATH_KEY = "confluence.context.path";

  public static final String REQUEST_CORRELATION_ID_KEY =
      "confluence.request.correlation.id";

  private static final ThreadLocal<Map<Object, Object>> CACHE =
      ThreadLocal.withInitial(HashMap::new);

  // ****************************** Initializers ******************************

  private RequestCacheThreadLocal()
  {
  }

  // ********************************* Methods ********************************

  public static Map<Object, Object> getRequestCache()
  {
    return CACHE.get();
  }

  /**
   * Returns the context path of the request, or {@code null} outside a
   * request.
   */
  public static String getContextPath()
  {
    return (String) CACHE.get().get(CONTEXT_PATH_KEY);
  }

  /**
   * Returns the correlation id of the request, or {@code null} outside a
   * request.
   */
  public static String getRequestCorrelationId()
  {
    return (String) CACHE.get().get(REQUEST_CORRELATION_ID_KEY);
  }
}
