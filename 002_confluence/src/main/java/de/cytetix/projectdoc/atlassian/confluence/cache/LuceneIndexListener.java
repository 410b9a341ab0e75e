/*
 * Reacts to Confluence reindex stage events. When a stage starts, it empties the doctype cache,
 * the page fragment cache and the global document cache, so entries built before reindexing are
 * not served from them. When a stage finishes, it only logs. The two handlers share one method
 * name and differ only in the event type they take, which the event listener mechanism uses to
 * route each event.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.confluence.event.events.admin.ReindexStageFinishedEvent;
import com.atlassian.confluence.event.events.admin.ReindexStageStartedEvent;
import com.atlassian.event.api.EventListener;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store.ProjectdocPageFragmentCacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears all (in-memory) caches of Projectdoc on Lucene re-indexing.
 */
public class LuceneIndexListener {
  private static final Logger LOG = LoggerFactory.getLogger(LuceneIndexListener.class);

  private final ProjectdocDocumentConfluenceCache cache;
  private final ProjectdocDoctypeConfluenceCache doctypeCache;
  private final ProjectdocPageFragmentCacheService fragmentsCacheService;

  public LuceneIndexListener(final ProjectdocDocumentConfluenceCache cache,
      final ProjectdocDoctypeConfluenceCache doctypeCache,
      final ProjectdocPageFragmentCacheService fragmentsCacheService) {
    this.cache = cache;
    this.doctypeCache = doctypeCache;
    this.fragmentsCacheService = fragmentsCacheService;
  }

  @EventListener
  public void indexer(final ReindexStageStartedEvent event) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Clearing caches before Lucene Content Reindexing.");
    }
    doctypeCache.invalidate();
    fragmentsCacheService.clearCache();
    // Clears only the shared document cache; per-request ProjectdocDocumentCache instances keep
    // their own maps.
    cache.clearCache();
  }

  /**
   * Only logs; no cache is touched when a stage ends.
   */
  @EventListener
  public void indexer(final ReindexStageFinishedEvent event) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Lucene Content Reindexing finished.");
    }
  }
}
