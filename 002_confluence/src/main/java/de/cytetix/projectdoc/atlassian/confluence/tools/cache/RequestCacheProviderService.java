/*
 * Declares the operations for building, binding, fetching and releasing a per-request document
 * cache, plus the Lucene request mode handling inherited from LuceneConfigurationService. A caller
 * installs a cache, keeps the returned RequestThreadLocal, and passes that handle back to
 * cleanupRequestCache when the request ends.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.lucene.LuceneConfigurationService;

/**
 * Provides access to various helper functions to set up, cleanup, etc. the
 * Projectdoc caches.
 */
public interface RequestCacheProviderService
    extends LuceneConfigurationService
{
  // ****************************** Inner Classes *****************************

  // ******************************* Constants ********************************

  // ********************************* Fields *********************************

  // ****************************** Initializer *******************************

  // ****************************** Inquiry ***********************************

  // ****************************** Command ***********************************

  ProjectdocDocumentCache createRequestCache();


  /**
   * When true the cache is backed by the shared Confluence cache; when false it is built without
   * one.
   */
  ProjectdocDocumentCache createRequestCache(final boolean useConfluenceCache);

  RequestThreadLocal installRequestCache();

  RequestThreadLocal installRequestCache(final boolean useConfluenceCache);

  RequestThreadLocal installRequestCache(
      final ProjectdocDocumentCache requestCache);

  RequestThreadLocal getRequestThreadLocal();

  /**
   * Takes the handle returned by an installRequestCache or getRequestThreadLocal call.
   */
  void cleanupRequestCache(final RequestThreadLocal threadLocal);

}
