package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

import com.atlassian.confluence.pages.Page;

/**
 * Service to refresh contents in the persistent caches.
 * 
 */
public interface DocumentCacheRefreshService
{
  // ********************************* Methods **********************************

  /**
   * Refreshes the cache for the page and its descendants. Uses
   * {@link CacheRefreshConfig#DEFAULT} to execute the operation.
   * 
   * @param page
   *          the page to start the cache refresh.
   */
  void refreshTree(final Page page);

    /**
     * Refreshes the cache for the page and its descendants.
     *
     * @param config the configuration of the cache refresh strategy.
     * @param page the page to start the cache refresh.
     */
  void refreshTree(final CacheRefreshConfig config, final Page page);

  /**
   * Refreshes cache for the single {@code page}, only, and does not refresh any child
   * documents.
   *
   * @param page the page to start the cache refresh.
   */
  void refreshPage(final Page page);

  /**
   * Refreshes cache for the single {@code page}, only, and does not refresh any child
   * documents.
   *
   * @param config the configuration of the cache refresh strategy.
   * @param page the page to start the cache refresh.
   */
  void refreshPage(final CacheRefreshConfig config, final Page page);
}
