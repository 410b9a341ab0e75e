package de.cytetix.projectdoc.atlassian.confluence.servlet;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

/**
 * The shared Atlassian cache for documentation, named after this class, so every instance sees
 * the same entries.
 */
public class DocumentationCache
{
  // ********************************* Fields *********************************

  private static final String CACHE_NAME = DocumentationCache.class.getName();

  private final Cache<Object, Object> cache;

  // ****************************** Constructors ******************************

  public DocumentationCache(final CacheManager cacheManager)
  {
    // The cache manager returns the cache of that name, creating it on first use.
    cache = cacheManager.getCache(CACHE_NAME);
  }

  // ********************************* Methods ********************************

  public Cache<?, ?> getCache()
  {
    // The wildcard type keeps callers from putting typed entries through this getter.
    return cache;
  }
}
