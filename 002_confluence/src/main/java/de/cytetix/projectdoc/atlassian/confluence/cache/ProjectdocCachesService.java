package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.cache.Cache;

import java.util.List;

/**
 * Provides access to all Progectdoc caches.
 */
public interface ProjectdocCachesService {
  /**
   * The returned list holds only caches that exist; it may be empty.
   */
  List<Cache<?, ?>> getCaches();
}
