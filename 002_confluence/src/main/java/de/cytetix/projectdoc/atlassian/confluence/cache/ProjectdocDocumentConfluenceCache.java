/*
 * Global document cache registered under its own class name. Its entry limit comes from a system
 * property whose name SystemResource builds, defaulting to 10000. The access time to live is
 * Long.MAX_VALUE days, so entries do not expire by age.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.cache.CacheManager;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.SystemResource;

import java.util.concurrent.TimeUnit;

/**
 * A cache for ProjectDoc documents.
 */
public class ProjectdocDocumentConfluenceCache
    extends AbstractProjectdocDocumentConfluenceCache {
  private static final String CACHE_NAME = ProjectdocDocumentConfluenceCache.class
      .getName();

  private static final int MAX_ENTRIES = 10000;
  private static final String SP_MAX_ENTRIES = SystemResource
      .createSystemPropertyName("cache.maxEntries");

  public ProjectdocDocumentConfluenceCache(
      final CacheManager cacheManager) {
    super(cacheManager.getCache(CACHE_NAME));

    // Integer.getInteger falls back to 10000 when the property is unset or not a valid integer.
    // CacheConfigurator applies the result only if the cache reports no limit or one below 10000.
    final int maxEntries = Integer.getInteger(SP_MAX_ENTRIES, MAX_ENTRIES);

    final CacheConfigurator.Configuration configuration = new CacheConfigurator.Configuration(maxEntries,
        Long.MAX_VALUE, TimeUnit.DAYS);
    final CacheConfigurator configurator = new CacheConfigurator(configuration);
    configurator.configure(cacheManager.getManagedCache(CACHE_NAME));
  }
}
