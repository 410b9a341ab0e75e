/*
 * Creates per-request document caches, binds them through RequestThreadLocal, and decides for each
 * Lucene request whether to start a fresh cache or reuse one. The Lucene request mode is kept in a
 * JVM system property, so every thread and every instance reads and changes the same mode.
 * initLuceneRequest and cleanupLuceneRequest are used as a pair around one request. In SINGLE mode
 * each request gets its own cache and drops it afterwards. BATCH_RESTART discards any old cache
 * once, switches to BATCH, and lets later requests share one cache until the mode changes again.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to various helper functions to set up, cleanup, etc. the
 * Projectdoc caches.
 */
public class RequestCacheProvider implements RequestCacheProviderService
{
  // ********************************* Fields *********************************

  /** The logger for this class. */
  private static final Logger LOG =
      LoggerFactory.getLogger(RequestCacheProvider.class);

  // ****************************** Initializer *******************************

  // ****************************** Inner Classes *****************************

  // ****************************** Attributes ********************************

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  // ****************************** Constructors ******************************

  public RequestCacheProvider(
      final ProjectdocDocumentConfluenceCache confluenceCache)
  {
    // May be null; createRequestCache still builds a cache then, only without the Confluence
    // backing.
    this.confluenceCache = confluenceCache;
  }

  // ****************************** Inquiry ***********************************

  // ****************************** Command ***********************************

  @Override
  public ProjectdocDocumentCache createRequestCache()
  {
    // isGlobalCacheInUse returns true, so this overload always asks for the Confluence-backed
    // cache.
    final boolean useConfluenceCache = isGlobalCacheInUse();
    return createRequestCache(useConfluenceCache);
  }


  @Override
  public ProjectdocDocumentCache createRequestCache(
      final boolean useConfluenceCache)
  {
    final ProjectdocDocumentCache requestCache;
    if (useConfluenceCache)
    {
      if (confluenceCache != null)
      {
        LOG.debug("Using confluence cache.");
      }
      else
      {
        LOG.warn("Should use document cache, but not initialized.");
      }
      // With a null confluenceCache this builds the same cache as the else branch, so the warning
      // above is the only sign that the backing cache is missing.
      requestCache = new ProjectdocDocumentCache(confluenceCache);
    }
    else
    {
      LOG.debug("Not using confluence cache.");
      requestCache = new ProjectdocDocumentCache(null);
    }
    return requestCache;
  }

  private boolean isGlobalCacheInUse()
  {
    return true;
  }

  @Override
  public RequestThreadLocal installRequestCache()
  {
    final ProjectdocDocumentCache requestCache = createRequestCache();
    return installRequestCache(requestCache);
  }

  @Override
  public RequestThreadLocal installRequestCache(
      final boolean useConfluenceCache)
  {
    final ProjectdocDocumentCache requestCache =
        createRequestCache(useConfluenceCache);
    return installRequestCache(requestCache);
  }

  @Override
  public RequestThreadLocal installRequestCache(
      final ProjectdocDocumentCache requestCache)
  {
    // The returned handle is what cleanupRequestCache and cleanupLuceneRequest take back later.
    final RequestThreadLocal threadLocal = RequestThreadLocal.create(requestCache);
    return threadLocal;
  }

  @Override
  public RequestThreadLocal getRequestThreadLocal()
  {
    return RequestThreadLocal.fetch();
  }

  @Override
  public void cleanupRequestCache(final RequestThreadLocal threadLocal)
  {
    RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
  }

  @Override
  public void setLuceneRequestMode(final LuceneRequestMode mode)
  {
    // Stored by enum name under the LUCENE_REQUEST_MODE key inherited from
    // LuceneConfigurationService; the setting is global to the JVM, not to the current thread.
    System.setProperty(LUCENE_REQUEST_MODE, mode.toString());
  }

  @Override
  public LuceneRequestMode getLuceneRequestMode()
  {
    final String currentModeString = System.getProperty(LUCENE_REQUEST_MODE);
    // An unset property means SINGLE, so by default every Lucene request gets a fresh cache; a
    // value that is not an enum constant name makes valueOf throw IllegalArgumentException.
    if (null == currentModeString)
    {
      return LuceneRequestMode.SINGLE;
    }
    return LuceneRequestMode.valueOf(currentModeString);
  }


  @Override
  public void cleanupLuceneRequest(final RequestThreadLocal threadLocal)
  {
    final LuceneRequestMode currentMode = getLuceneRequestMode();
    // BATCH_RESTART and SINGLE release the cache after the request; any other mode, such as BATCH,
    // leaves it in place for the next request of the batch.
    switch (currentMode)
    {
      case BATCH_RESTART:
      case SINGLE:
        cleanupRequestCache(threadLocal);
        break;
      default:
        break;
    }
  }

  @Override
  public RequestThreadLocal initLuceneRequest()
  {
    final LuceneRequestMode currentMode = getLuceneRequestMode();
    switch (currentMode)
    {
      case BATCH_RESTART:
        // Clears whatever cache an earlier batch left, handing null to the cleanup rather than a
        // specific handle, then flips to BATCH so later calls take the default branch and reuse
        // the cache installed here.
        cleanupRequestCache(null);
        setLuceneRequestMode(LuceneRequestMode.BATCH);
        return installRequestCache();
      case SINGLE:
        return installRequestCache();
      default:
        // Reuses the thread's existing cache when there is one; only the first request of a batch,
        // or a request after a cleanup, installs a new cache.
        if (!RequestThreadLocal.hasCache())
        {
          return installRequestCache();
        }
        return getRequestThreadLocal();
    }
  }

  // *********************** Inner Classes / Interfaces ***********************
}
