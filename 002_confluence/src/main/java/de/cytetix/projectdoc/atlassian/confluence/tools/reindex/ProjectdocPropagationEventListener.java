package de.cytetix.projectdoc.atlassian.confluence.tools.reindex;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ReindexTracker;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listener for propagation events of changed documents.
 */
public class ProjectdocPropagationEventListener implements DisposableBean {
  // *************************** Constants and Fields ****************************

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocPropagationEventListener.class);

  // --- members ---------------------------------------------------------------

  /**
   * The event publisher control for all events published within the system.
   */
  private final EventPublisher eventPublisher;

  /**
   * Provides the logic to update, reindex changed documents and propagate these
   * changes to affected entities.
   */
  private final ProjectdocDocumentUpdater updater;

  /**
   * Reindexes the documents scheduled for reindexing.
   */
  private final DocumentUpdater renderer;

  /**
   * The cache for Projectdoc documents.
   */
  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final TransactionTemplate transactionTemplate;

  // ****************************** Inner Classes ********************************

  // ********************************* Methods ***********************************

  // --- init ------------------------------------------------------------------

  /**
   * Registers this listener at the event publisher.
   *
   * @param eventPublisher the event publisher control for all events published
   *          within the system.
   * @param renderer reindexes the documents scheduled for reindexing.
   */
  public ProjectdocPropagationEventListener(
      final EventPublisher eventPublisher,
      final ProjectdocDocumentUpdater updater,
      final DocumentUpdater renderer,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final TransactionTemplate transactionTemplate) {
    this.eventPublisher = eventPublisher;
    this.updater = updater;
    this.renderer = renderer;
    this.confluenceCache = confluenceCache;
    this.transactionTemplate = transactionTemplate;

    // Registering in the constructor means events can arrive as soon as the bean exists; destroy
    // must unregister it to stop delivery.
    eventPublisher.register(this);
  }

  /**
   * Unregisters the event handler upon clear down.
   */
  public void destroy() throws Exception {
    eventPublisher.unregister(this);
  }

  // --- business --------------------------------------------------------------

  /**
   * Reacts on documents that have changed.
   *
   * @param event the event reporting a change of a document.
   */
  @EventListener
  public void onEvent(final ProjectdocPropagationEvent event) {
    // Read before the try so both error handlers can log the id.
    final long documentId = event.getDocumentId();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting refresh page tree for {}.", documentId);
    }

    try {
      // The matcher from the event limits how far the update spreads; the tracker also collects
      // the documents to reindex afterwards.
      final ReindexTracker reindexTracker = new ReindexTracker(
          event.getStopHandlingTransitivity());

      // The event may run on a thread without a request cache, so one is set up here; a non-null
      // result must be cleaned up in the finally block.
      final RequestThreadLocal threadLocal = RequestThreadLocal
          .ensureCache(confluenceCache);
      final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
      if (cache == null) {
        LOG.error(
            "Cannot run asynchronous document update due to missing cache.");
        return;
      }
      // Clears entries left on this thread so the update starts from the state the diff describes.
      cache.clean();

      final boolean oldUseFutureRequestCache = cache
          .isFutureRequestCacheInUse();
      final boolean oldFutureCacheWritesToGlobalCache = cache
          .doesFutureCacheWriteToGlobalCache();

      // keep the future cache from writing to the global cache during the
      // update; the previous setting is restored afterwards.
      cache.futureCacheWritesToGlobalCache(false);

      // The finally block restores both cache flags, publishes the request caches and runs
      // scheduled reindexing even when the update fails.
      try {
        final Diff diff = event.getDiff();

        // Seeds the cache with the old and new document before the transaction so the update reads
        // them from there.
        initCache(diff, cache);

        if (LOG.isDebugEnabled()) {
          LOG.debug("Cache configuration on async: " + cache.logEntries());
        }

        // The update runs in one transaction; a runtime exception from it is logged below, not
        // rethrown.
        transactionTemplate.execute(() -> {
          updater.update(reindexTracker, diff);

          if (LOG.isDebugEnabled()) {
            LOG.debug("Cache configuration after async: " + cache.logEntries());
          }

          return null;
        });
      } catch (RuntimeException e) {
        if (LOG.isErrorEnabled()) {
          LOG.error("Cannot launch propagation of updated related to '"
              + documentId + "': " + e.getMessage(), e);
        }
      } finally {
        cache.useFutureRequestCache(oldUseFutureRequestCache);
        cache.futureCacheWritesToGlobalCache(
            oldFutureCacheWritesToGlobalCache);

        cache.publishRequestCaches();

        // Reindexing happens after the request caches are published, outside the transaction.
        if (reindexTracker.requiresReindex()) {
          publishReindex(reindexTracker.getScheduledForReindexing());
        }

        if (threadLocal != null) {
          RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
        }
      }
    } catch (RuntimeException e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Cannot launch propagation of updated related to '"
            + documentId + "': " + e.getMessage(), e);
      }
    }
  }

  /**
   * The old document goes into the current request cache and the new one into the future request
   * cache.
   */
  private void initCache(final Diff diff, final ProjectdocDocumentCache cache) {
    final PropertiesDocument oldDocument = diff.getOldDocument();
    if (oldDocument != null) {
      cache.add(oldDocument.getProjectdocDocument());
    }

    final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
    try {
      // the new document is added to the future request cache.
      cache.useFutureRequestCache(true);
      cache.add(diff.getNewDocument().getProjectdocDocument());
    } finally {
      // The flag is switched back only if it was off before, so a cache already using the future
      // request cache keeps doing so.
      if (!oldUseFutureRequestCache) {
        cache.useFutureRequestCache(false);
      }
    }
  }

  private void publishReindex(
      final List<ContentEntityObject> documentsRequiringReindex) {
    for (final ContentEntityObject entity : documentsRequiringReindex) {
      renderer.reIndex(entity);
    }
  }
}
