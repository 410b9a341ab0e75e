/*
 * Collects the Atlassian caches behind the document, doctype and documentation cache wrappers into
 * a list for callers of ProjectdocCachesService. Each call builds a new list. A wrapper whose
 * getCache returns null is skipped, so the list can hold fewer than three caches.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.cache.Cache;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.servlet.DocumentationCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to all Progectdoc caches.
 */
public class CachesService implements ProjectdocCachesService {
  private final ProjectdocDocumentConfluenceCache documentCache;
  private final ProjectdocDoctypeConfluenceCache doctypeCache;
  private final DocumentationCache documentationCache;

  public CachesService(final ProjectdocDocumentConfluenceCache documentCache,
      final ProjectdocDoctypeConfluenceCache doctypeCache,
      final DocumentationCache documentationCache) {
    this.documentCache = documentCache;
    this.doctypeCache = doctypeCache;
    this.documentationCache = documentationCache;
  }

  @Override
  public List<Cache<?, ?>> getCaches() {
    // Five is only the initial capacity; at most three caches are ever added.
    final List<Cache<?, ?>> caches = new ArrayList<Cache<?, ?>>(5);
    addCache(caches, documentCache.getCache());
    addCache(caches, doctypeCache.getCache());
    addCache(caches, documentationCache.getCache());

    return caches;
  }

  /**
   * Skips null so callers can iterate the list without null checks.
   */
  private static void addCache(final List<Cache<?, ?>> caches,
      final Cache<?, ?> cache) {
    if (cache != null) {
      caches.add(cache);
    }
  }
}
