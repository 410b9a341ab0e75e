/*
 * Rebuilds or refreshes the projectdoc documents of the page tree whose root page id a
 * ProjectdocRefreshPageTreeEvent carries. rebuild() and refresh() both call processEvent(), which
 * makes sure a request cache exists on the thread. It loads the root page, builds a
 * RefreshSpacesConfig and runs RefreshPagesService on that page. Rebuild selects REPOPULATE mode,
 * while refresh leaves the builder's default mode. The thread-local context is cleaned up in a
 * finally block, and the elapsed time is logged only when debug logging is on.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentProcessingMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RefreshPagesService;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RefreshSpacesConfig;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.reindex.ProjectdocRefreshPageTreeEvent;

import java.text.NumberFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceServiceTxTemplate
{
  /**
   * Passed to RequestThreadLocal.ensureCache() so the refresh runs with a document cache on this
   * thread.
   */
  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final PageManager pageManager;

  private final RefreshPagesService refreshPagesService;

  private static final Logger LOG =
      LoggerFactory.getLogger(PersistenceServiceTxTemplate.class);

  public PersistenceServiceTxTemplate(
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final PageManager pageManager,
      final RefreshPagesService refreshPagesService)
  {
    this.confluenceCache = confluenceCache;
    this.pageManager = pageManager;
    this.refreshPagesService = refreshPagesService;
  }

  /**
   * Clears caches by using REPOPULATE mode rather than the default mode.
   */
  public void rebuild(final ProjectdocRefreshPageTreeEvent event)
  {
    processEvent(event, true);
  }

  public void refresh(final ProjectdocRefreshPageTreeEvent event)
  {
    processEvent(event, false);
  }

  private void processEvent(final ProjectdocRefreshPageTreeEvent event,
      final boolean clearCaches)
  {
    final long pageId = event.getPageId();

    // A start time of 0 means timing is off; logStopTime() then reports no duration.
    final long startTime;
    if (LOG.isDebugEnabled())
    {
      startTime = System.currentTimeMillis();
      LOG.debug("Starting refresh page tree for {}.", pageId);
    }
    else
    {
      startTime = 0;
    }

    // Only a non-null result is cleaned up in the finally block.
    final RequestThreadLocal threadLocal =
        RequestThreadLocal.ensureCache(confluenceCache);

    try
    {
      final Page page = pageManager.getPage(pageId);
      // A missing page is skipped without error, but the stop-time log below still runs.
      if (page != null)
      {
        final RefreshSpacesConfig config;
        if (clearCaches)
        {
          config = RefreshSpacesConfig.Builder
              .a("Repopulate Page Tree",
                  "Repopulating page tree rooted in "
                      + PageUtils.toReferenceString(page),
                  false)
              .withMode(DocumentProcessingMode.REPOPULATE).build();
        }
        else
        {
          config =
              RefreshSpacesConfig.Builder
                  .a("Refresh Page Tree",
                      "Refresh page tree rooted in "
                          + PageUtils.toReferenceString(page),
                      false)
                  .build();
        }
        // The page passed here is the root of the tree being processed.
        refreshPagesService.execute(config, page);
      }

      logStopTime(startTime, page, "Page tree with root page {} signaled rebuilt");
    }
    finally
    {
      if (threadLocal != null)
      {
        RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
      }
    }
  }

  private static void logStopTime(final long startTime, final Page page,
      final String message)
  {
    if (LOG.isDebugEnabled())
    {
      // For example, a start of 1000 and a current time of 3500 give 2500, logged as "in 2,500
      // ms." in a locale that groups digits with commas; a duration of 0 ends the message with a
      // plain period.
      final long duration =
          startTime != 0 ? System.currentTimeMillis() - startTime : 0;
      LOG.debug(message
          + (duration > 0 ? " in "
              + NumberFormat.getInstance().format(duration) + " ms." : "."),
          PageUtils.toReferenceString(page));
    }
  }
}
