/*
 * Registers itself with the event publisher on construction and unregisters on Spring bean
 * destruction, handling each ProjectdocAsyncEvent by running PersistenceService.onAsyncEvent
 * inside a transaction. Around that call it ensures a request-thread cache exists, marks the cache
 * as occupied by the async event and stops the future cache from writing to the global cache.
 * Afterwards it restores both cache flags, publishes the request caches and cleans up the
 * thread-local context.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.tools.reindex.ProjectdocAsyncEvent;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listens to async events and passes them to the {@link PersistenceService} for
 * evaluation.
 */
public class PersistenceAsyncEventListener implements DisposableBean {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PersistenceAsyncEventListener.class);

  private final EventPublisher eventPublisher;

  private final PersistenceService persistenceService;

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final TransactionTemplate transactionTemplate;

  // ****************************** Constructors ******************************

  public PersistenceAsyncEventListener(final EventPublisher eventPublisher,
      final PersistenceService persistenceService,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final TransactionTemplate transactionTemplate) {
    this.eventPublisher = eventPublisher;
    this.persistenceService = persistenceService;
    this.confluenceCache = confluenceCache;
    this.transactionTemplate = transactionTemplate;

    // Registering in the constructor means events arrive as soon as the bean is built; destroy has
    // to run to stop delivery.
    eventPublisher.register(this);
  }

  // ********************************* Methods ********************************

  // --- business -----------------------------------------------------------

  @Override
  public void destroy() throws Exception {
    eventPublisher.unregister(this);
  }

  @EventListener
  public void onAsyncEvent(final ProjectdocAsyncEvent asyncEvent) {
    final RequestThreadLocal threadLocal =
        RequestThreadLocal.ensureCache(confluenceCache);
    // ensureCache may return null, yet the cache is still fetched on its own; if it is missing,
    // the handler stops before any flag is changed.
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache == null) {
      LOG.error("Cannot run asynchronous document update due to missing cache.");
      return;
    }

    cache.setOccupiedByAsyncEvent(true);
    // The previous flag values are saved so the finally block can restore them whether the update
    // succeeds or throws.
    final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
    final boolean oldFutureCacheWritesToGlobalCache =
        cache.doesFutureCacheWriteToGlobalCache();
    // Keeps the future cache from writing into the global cache while the async update runs.
    cache.futureCacheWritesToGlobalCache(Boolean.FALSE);

    try {
      if (ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG
          .isDebugEnabled()) {
        ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.debug(
            "Starting execution in transaction for async event: {}", cache);
      }
      // Runs the persistence work in a transaction; an exception from it propagates only after the
      // finally block has restored the cache.
      transactionTemplate.execute(new TransactionCallback<Void>() {
        @Override
        public Void doInTransaction() {
          persistenceService.onAsyncEvent(asyncEvent);

          return null;
        }
      });
    } finally {
      cache.useFutureRequestCache(oldUseFutureRequestCache);
      cache.futureCacheWritesToGlobalCache(oldFutureCacheWritesToGlobalCache);
      // Publishing happens after the flags are restored, so it runs with the caller's original
      // settings.
      cache.publishRequestCaches();

      // A null result from ensureCache skips this cleanup.
      if (threadLocal != null) {
        RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
      }
      // clean up the thread local context deferred to this event processor
      if (cache.isOccupiedByAsyncEvent()) {
        // If the occupied flag is still set, the thread-local context fetched now is cleaned up as
        // well, taking over clean-up that was deferred to this event processor.
        RequestThreadLocal
            .cleanupThreadLocalContext(RequestThreadLocal.fetch());
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Deferred thread clean-up has been executed by async event processor.");
        }
      }
    }
  }
}
