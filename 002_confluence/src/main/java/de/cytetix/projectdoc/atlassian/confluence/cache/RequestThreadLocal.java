package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.RequestCacheThreadLocal;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.HierarchyTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the cache state to be used in a request for one thread. It provides
 * methods to set up and clean up the thread local request cache.
 */
public class RequestThreadLocal
{
  // --- constants

  /**
   * Logger instance for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(RequestThreadLocal.class);

  /**
   * The key in the request cache that is referencing the project document
   * cache.
   */
  private static final String PROJECTDOC_DOCUMENT_CACHE_KEY =
      "de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache";

  /**
   * Only removed in cleanupThreadLocalContext; nothing here ever stores a value under this key.
   */
  private static final String ADMIN_CONSOLE_CACHE_KEY =
      "de.cytetix.projectdoc.atlassian.confluence.admin.space.AdminConsoleCache";

  // --- members

  /**
   * Name of the implementation to be used for debugging.
   */
  private final String implementationName;

  // --- construction

  private RequestThreadLocal(final ProjectdocDocumentCache requestManager)
  {
    // Captures only the cache's toString() for toString(); the wrapper keeps no reference to the
    // cache itself.
    this.implementationName = requestManager != null
        ? requestManager.toString() : null;
  }

  // --- business

  /**
   * Installs the given cache as the thread local request cache. Use
   * {@link #dispose()} to remove it again.
   *
   * @param requestManager the request cache of the active request
   * @return a wrapper of the installed request cache.
   */
  public static RequestThreadLocal create(
      final ProjectdocDocumentCache requestManager)
  {
    // Replaces any cache already installed for this request without cleaning it.
    setThreadLocalCache(requestManager);
    return new RequestThreadLocal(requestManager);
  }

  // --- construction

  public static RequestThreadLocal fetch()
  {
    // Wraps whatever is installed now; the result holds no cache, so a null name just means no
    // cache was found.
    return new RequestThreadLocal(getThreadLocalCache());
  }

  /**
   * Adds the document to the thread local cache.
   *
   * @param document the document to be cached.
   */
  public void add(final ProjectdocDocument document)
  {
    putToCache(document);
  }

  /**
   * Forces this request cache to use the future request cache. If no thread
   * local cache is installed, one is created on demand.
   *
   * @param useFutureRequestCache {@code true} to use the future request cache,
   *     {@code false} otherwise.
   */
  public static void useFutureRequestCache(final boolean useFutureRequestCache)
  {
    ProjectdocDocumentCache cache = getThreadLocalCache();
    if (cache == null)
    {
      // Creates a request-only cache with no Confluence cache behind it, so the setting has a
      // cache to apply to.
      cache = createOnDemand();
    }
    cache.useFutureRequestCache(useFutureRequestCache);
  }

  /**
   * Forces this request cache to write all changes directly to the global
   * Confluence cache.
   */
  public static void futureCacheWritesToGlobalCache(
      final boolean futureCacheWritesToGlobalCache)
  {
    ProjectdocDocumentCache cache = getThreadLocalCache();
    if (cache == null)
    {
      cache = createOnDemand();
    }
    cache.futureCacheWritesToGlobalCache(futureCacheWritesToGlobalCache);
  }

  public static ProjectdocDocumentCache publishRequestCaches()
  {
    final ProjectdocDocumentCache cache = getThreadLocalCache();
    if (cache != null)
    {
      cache.publishRequestCaches();
    }
    return cache;
  }

  public static void putToCache(final ProjectdocDocument document)
  {
    final ProjectdocDocumentCache cache = getThreadLocalCache();
    if (cache != null)
    {
      cache.add(document);
    }
    else
    {
      // Instead of dropping the document, a fresh request-only cache is installed holding just
      // this document.
      LOG.warn(
          "Cannot cache document with ID {} due to non-existing cache. Creating a new cache on demand ...",
          document.getConfluenceDocumentId());

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Non-existing cache: {}\n{}", document.getConfluenceDocumentId(), LoggingUtils.getCytetixStackTrace());
      }
      // Any value previously stored under the key is replaced, but that value was not a usable
      // cache.
      RequestThreadLocal.createOnDemand(document);
    }
  }

  @Nullable
  private static ProjectdocDocumentCache getThreadLocalCache()
  {
    return getThreadLocalCache(true);
  }

  @Nullable
  private static ProjectdocDocumentCache getThreadLocalCache(
      final boolean allowDebugLog)
  {
    final Map<Object, Object> local = RequestCacheThreadLocal.getRequestCache();
    final Object cacheObject = local.get(PROJECTDOC_DOCUMENT_CACHE_KEY);
    // instanceof also rejects an instance from another class loader, which stops a
    // ClassCastException on the cast.
    if (cacheObject instanceof ProjectdocDocumentCache)
    {
      return (ProjectdocDocumentCache) local.get(PROJECTDOC_DOCUMENT_CACHE_KEY);
    }
    else
    {
      // Clears a foreign or stale value so later lookups skip the instanceof mismatch; this
      // happens even when logging is off.
      local.put(PROJECTDOC_DOCUMENT_CACHE_KEY, null);

      // Debug output is skipped when allowDebugLog is false so that hasCache() can probe silently.
      if (!allowDebugLog || !LOG.isDebugEnabled())
      {
        return null;
      }

      if (cacheObject == null)
      {
        LOG.debug("No request cache installed!\n{}",
            LoggingUtils.getCytetixStackTrace());
      }
      else
      {
        LOG.debug(
            "Request cache of different class! One reason for this could be a redeployment of the app.");
      }

      return null;
    }
  }

  private static void setThreadLocalCache(
      final ProjectdocDocumentCache requestManager)
  {
    final Map<Object, Object> local = RequestCacheThreadLocal.getRequestCache();
    local.put(PROJECTDOC_DOCUMENT_CACHE_KEY, requestManager);
  }

  public static String createThreadInformation()
  {
    final Thread currentThread = Thread.currentThread();
    return "Request correlation ID: "
        + RequestCacheThreadLocal.getRequestCorrelationId() + ", Thread name: "
        + currentThread.getName() + " (" + currentThread.getId() + ").";
  }

  private static void removeThreadLocalCache()
  {
    final Map<Object, Object> local = RequestCacheThreadLocal.getRequestCache();
    // local.remove never yields a foreign class here only if getThreadLocalCache was called first;
    // a value of a different class makes this cast fail.
    final ProjectdocDocumentCache removedCache =
        (ProjectdocDocumentCache) local.remove(PROJECTDOC_DOCUMENT_CACHE_KEY);

    if (removedCache != null)
    {
      // Cleaning happens after removal, so the cleaned cache is no longer reachable through the
      // request map.
      removedCache.clean();
    }
  }

  private static void createOnDemand(final ProjectdocDocument document)
  {
    final ProjectdocDocumentCache requestCache =
        new ProjectdocDocumentCache(null);
    requestCache.add(document);
    setThreadLocalCache(requestCache);
  }

  private static ProjectdocDocumentCache createOnDemand()
  {
    final ProjectdocDocumentCache requestCache =
        new ProjectdocDocumentCache(null);
    setThreadLocalCache(requestCache);
    return requestCache;
  }

  /**
   * Cleans up the thread local cache context.
   */
  public static void cleanupThreadLocalContext(
      final RequestThreadLocal requestCacheWrapper)
  {
    if (requestCacheWrapper != null)
    {
      requestCacheWrapper.dispose();
    }

    // Runs even without a wrapper, so the admin console entry is always cleared.
    final Map<Object, Object> local = RequestCacheThreadLocal.getRequestCache();
    local.remove(ADMIN_CONSOLE_CACHE_KEY);
  }

  /**
   * Cleans up the thread local cache context.
   */
  public static void cleanupThreadLocalContext()
  {
    cleanupThreadLocalContext(null);
  }

  @Nullable
  public ProjectdocDocument get(final long id)
  {
    return getFromCache(id);
  }

  @Nullable
  public static ProjectdocDocument getFromCache(final long id)
  {
    final ProjectdocDocumentCache cache = getThreadLocalCache();
    if (cache != null)
    {
      // The debug and trace checks guard cache.toString() and cache.logCount(), which are
      // evaluated before any log call.
      if (ProjectdocLoggingComponents.PERFORMANCE_CACHING_LOG.isDebugEnabled())
      {
        if (ProjectdocLoggingComponents.PERFORMANCE_CACHING_LOG.isTraceEnabled())
        {
          ProjectdocLoggingComponents.PERFORMANCE_CACHING_LOG.trace(cache.toString());
        }
        ProjectdocLoggingComponents.PERFORMANCE_CACHING_LOG.debug(
            "Cache counts:\n{}", cache.logCount());
      }
      return cache.get(id);
    }
    return null;
  }

  public static void invalidateCache(final long id)
  {
    final ProjectdocDocumentCache cache = getThreadLocalCache();
    if (cache != null)
    {
      cache.invalidateCache(id);
    }
  }

  @Nullable
  public static ProjectdocDocumentCache getCache()
  {
    return getThreadLocalCache();
  }

  /**
   * Removes the thread local request cache and cleans it.
   */
  public void dispose()
  {
    cleanupThread();
  }

  /**
   * Removes the thread local request cache and cleans it.
   */
  public static void cleanupThread()
  {
    removeThreadLocalCache();
  }

  /**
   * Just checks if the thread local request cache is present or not.
   */
  public static boolean hasCache()
  {
    return getThreadLocalCache(false) != null;
  }

  /**
   * Ensures that a request cache is set-up.
   *
   * @return the wrapper of the request cache in case it was missing and had to
   *     be installed.
   */
  @Nullable
  public static RequestThreadLocal ensureCache()
  {
    // Returns null when a cache already exists, because the caller does not own that cache and
    // must not dispose it.
    final boolean hasCache = hasCache();
    if (hasCache)
    {
      return null;
    }
    else
    {
      return createRequestOnlyCache();
    }
  }

  @Nullable
  public static RequestThreadLocal ensureCache(
      final ConversionContext conversionContext)
  {
    final boolean hasCache = hasCache();
    if (hasCache)
    {
      return null;
    }
    else
    {
      // Same key as PROJECTDOC_DOCUMENT_CACHE_KEY, so the cache is shared through the conversion
      // context across threads or requests that render the same content.
      final String cacheKey =
          "de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache";
      ProjectdocDocumentCache documentCache =
          (ProjectdocDocumentCache) conversionContext.getProperty(cacheKey);
      if (documentCache == null)
      {
        // The new cache is stored in the context so later calls with the same context reuse it
        // instead of creating another.
        final RequestThreadLocal requestCache = createRequestOnlyCache();
        documentCache = getCache();
        conversionContext.setProperty(cacheKey, documentCache);
        return requestCache;
      }
      else
      {
        // Reinstalls the cache from the context for this thread; the caller gets a wrapper and
        // must dispose it.
        return create(documentCache);
      }
    }
  }

  public static RequestThreadLocal ensureCache(
      final ProjectdocDocumentConfluenceCache confluenceCache)
  {
    // Stays null when a cache already exists, which tells the caller there is nothing to dispose.
    RequestThreadLocal cacheWrapper = null;
    final boolean hasCache = hasCache();
    if (!hasCache)
    {
      final ProjectdocDocumentCache requestCache =
          new ProjectdocDocumentCache(confluenceCache);
      cacheWrapper = RequestThreadLocal.create(requestCache);
    }
    return cacheWrapper;
  }

  public static RequestThreadLocal createRequestOnlyCache()
  {
    final ProjectdocDocumentCache requestCache =
        new ProjectdocDocumentCache(null);
    return RequestThreadLocal.create(requestCache);
  }

  // --- check ---------------------------------------------------------------

  /**
   * Checks if the document is in the thread local cache.
   *
   * @param document the document to look up.
   * @return {@code true} if the document is cached, {@code false} otherwise.
   */
  public static boolean hasDocument(final ProjectdocDocument document)
  {
    return RequestThreadLocal.getFromCache(document.getConfluenceDocumentId()) != null;
  }

  /**
   * Cleans the thread local request cache, if one is installed.
   */
  public static void cleanCaches()
  {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache != null)
    {
      cache.clean();
    }
  }

  /**
   * Checks if the request cache is in state of waiting for an asynchronous
   * event or being operated on an asynchronous event.
   *
   * @return {@code true} if waiting on an asynchronous event, {@code false}
   *     otherwise.
   */
  public boolean isOccupiedByAsyncEvent()
  {
    final ProjectdocDocumentCache cache = getCache();
    if (cache != null)
    {
      return cache.isOccupiedByAsyncEvent();
    }
    else
    {
      return false;
    }
  }

  /**
   * Just cleans the global cache level, if a request cache is installed.
   */
  public static void cleanGlobalCache()
  {
    final ProjectdocDocumentCache cache = getCache();
    if (cache != null)
    {
      cache.cleanGlobalCache();
    }
  }

  /**
   * @return {@code true} if the future request cache is the actual cache in
   *     use, {@code false} otherwise.
   */
  public static boolean isFutureRequestCacheInUse()
  {
    final ProjectdocDocumentCache cache = getCache();
    if (cache != null)
    {
      return cache.isFutureRequestCacheInUse();
    }
    else
    {
      return false;
    }
  }

  public void setOccupiedByHierarchyEvent()
  {
    HierarchyTracker.setOccupiedByHierarchyEvent();
  }

  public void unsetOccupiedByHierarchyEvent()
  {
    HierarchyTracker.unsetOccupiedByHierarchyEvent();
  }

  // --- object basics

  @Override
  public String toString()
  {
    return implementationName;
  }
}
