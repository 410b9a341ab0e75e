/*
 * Global document cache registered under its own class name. It is configured with an entry limit
 * of 100000, which is applied only if the cache reports no limit or one below 10000. Its access
 * time to live is Long.MAX_VALUE days, so entries leave only through the entry limit or explicit
 * removal.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.cache.CacheManager;

import java.util.concurrent.TimeUnit;

/**
 * A cache for ProjectDoc documents.
 */
public class LuceneProjectdocDocumentConfluenceCache
    extends AbstractProjectdocDocumentConfluenceCache {
  private static final String CACHE_NAME = LuceneProjectdocDocumentConfluenceCache.class
      .getName();

  public LuceneProjectdocDocumentConfluenceCache(
      final CacheManager cacheManager) {
    super(cacheManager.getCache(CACHE_NAME));

    final CacheConfigurator.Configuration configuration = new CacheConfigurator.Configuration(100000, Long.MAX_VALUE,
        TimeUnit.DAYS);
    final CacheConfigurator configurator = new CacheConfigurator(configuration);
    configurator.configure(cacheManager.getManagedCache(CACHE_NAME));
  }
}
