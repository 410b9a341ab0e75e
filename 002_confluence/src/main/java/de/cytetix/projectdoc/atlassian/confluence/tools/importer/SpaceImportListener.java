/*
 * Listens for finished Confluence imports and, when the import asked for an index rebuild,
 * refreshes the projectdoc document cache for the page trees of the imported space, or of every
 * space on a site import. The listener registers itself with the event publisher on construction
 * and unregisters when the Spring container destroys the bean. For each space the top-level pages
 * are fetched in batches, and every root page tree is refreshed twice within one transaction while
 * a request thread-local cache is bound to the thread. Failures during a traversal are logged
 * rather than propagated.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.importer;

import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.confluence.importexport.ImportContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.CacheRefreshConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RefreshStrategy;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RefreshTraverseStrategy;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Imports caches when space import events are signaled.
 */
public class SpaceImportListener implements DisposableBean
{
  // ********************************* Fields ***********************************

  private static final Logger LOG = LoggerFactory.getLogger(SpaceImportListener.class);

  /**
   * The event publisher this listener registers with.
   */
  private final EventPublisher eventPublisher;

  /**
   * Cache bound to the request thread-local for the duration of each traversal.
   */
  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final PageManager pageManager;

  private final SpaceManager spaceManager;

  private final TransactionTemplate transactionTemplate;

  private final DocumentCacheRefreshService cacheRefreshService;

  // ********************************* Methods **********************************

  public SpaceImportListener(final EventPublisher eventPublisher,
      final ProjectdocDocumentConfluenceCache confluenceCache, final PageManager pageManager,
      final SpaceManager spaceManager, final TransactionTemplate transactionTemplate,
      final DocumentCacheRefreshService cacheRefreshService)
  {
    this.eventPublisher = eventPublisher;
    this.confluenceCache = confluenceCache;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.transactionTemplate = transactionTemplate;
    this.cacheRefreshService = cacheRefreshService;

    // Registering inside the constructor means the instance receives events as soon as it is
    // built; destroy must run to stop delivery.
    eventPublisher.register(this);
  }

  @Override
  public void destroy() throws Exception
  {
    eventPublisher.unregister(this);
  }

  /**
   * Updates the cache after spaces are imported.
   *
   * @param event the event signaling the space import.
   */
  @EventListener
  public void onEvent(final ImportFinishedEvent event)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Initializing AO import for {}.", event.getSource());
    }

    final ImportContext context = event.getImportContext();

    // Without an index rebuild the imported pages are left unrefreshed and only an informational
    // hint is logged.
    if (!context.isRebuildIndex())
    {
      if (LOG.isInfoEnabled())
      {
        LOG.info("No refresh is requested for import of {}. "
            + "Please ensure to refresh the projectdoc pages of this space before users work with it!",
            event.getSource());
      }

      return;
    }

    // A site import walks every space returned by the space manager; a failure in one space is
    // logged inside traversePages and the loop moves on to the next space.
    if (event.isSiteImport())
    {
      if (LOG.isInfoEnabled())
      {
        LOG.info("Running AO import for whole site ...");
      }

      final Collection<Space> spaces = spaceManager.getAllSpaces();
      for (final Space space : spaces)
      {
        final ListBuilder<Page> pages = pageManager.getTopLevelPagesBuilder(space);
        if (LOG.isInfoEnabled())
        {
          LOG.info("Traversing pages for space {} ...", space.getKey());
        }
        traversePages(pages);
        if (LOG.isInfoEnabled())
        {
          LOG.info("Pages for space {} traversed successfully!", space.getKey());
        }
      }

      if (LOG.isInfoEnabled())
      {
        LOG.info("AO import for whole site finished successfully!");
      }

      warnOnImport();

      return;
    }

    if (LOG.isInfoEnabled())
    {
      LOG.info("Running AO import for one space ...");
    }

    // For a space import the key may be null or may name an unknown space; both cases fall through
    // to the warning at the end instead of traversing.
    final String spaceKey = context.getSpaceKeyOfSpaceImport();
    if (spaceKey != null)
    {
      final Space space = spaceManager.getSpace(spaceKey);
      if (space != null)
      {
        final ListBuilder<Page> pages = pageManager.getTopLevelPagesBuilder(space);
        if (LOG.isInfoEnabled())
        {
          LOG.info("Traversing pages for space {} ...", spaceKey);
        }
        traversePages(pages);
        if (LOG.isInfoEnabled())
        {
          LOG.info("Pages for space {} traversed successfully!", spaceKey);
        }
        if (LOG.isInfoEnabled())
        {
          LOG.info("AO import for one space finished successfully!");
        }

        warnOnImport();

        return;
      }
    }

    if (LOG.isWarnEnabled())
    {
      LOG.warn("Failed to run AO import for {} in space {}.", event.getSource(), spaceKey);
    }
  }

  /**
   * Logged after each successful site or space branch, pointing users to manual reindexing and
   * cache refresh.
   */
  private void warnOnImport()
  {
    if (LOG.isWarnEnabled())
    {
      LOG.warn("Please note that it may be necessary to reindex and refresh pages in the "
          + "projectdoc document cache manually! "
          + "For more information please visit 'https://www.vendor.example/go/import-site-issue'!");
    }
  }

  private void traversePages(final ListBuilder<Page> pages)
  {
    // The thread-local cache is set up before the transaction and released in the finally block
    // only when one was obtained, so it is released even when the refresh fails.
    final RequestThreadLocal threadLocal = RequestThreadLocal.ensureCache(confluenceCache);
    try
    {
      // All batches of all root pages run inside one transaction; a RuntimeException from any
      // refresh ends the remaining pages of this call and is logged below.
      transactionTemplate.execute(() ->
      {
        for (final List<Page> subset : pages)
        {
          LOG.debug("Running batch of {} root pages ...", subset.size());

          for (final Page page : subset)
          {
            // Each root page tree is refreshed first with an explicit breadth-first,
            // forward-and-reverse configuration and then again with the service's default refresh.
            final CacheRefreshConfig config = new CacheRefreshConfig(
                RefreshTraverseStrategy.BREADTH_FIRST, RefreshStrategy.FORWARD_AND_REVERSE, false,
                true);

            LOG.debug("Running AO after import #1 ...");
            cacheRefreshService.refreshTree(config, page);
            LOG.debug("Running AO after import #2 ...");
            cacheRefreshService.refreshTree(page);

            if (LOG.isDebugEnabled())
            {
              LOG.debug("Page tree with root page '{}' ({}) signaled import in AO finished successfully.",
                  page.getDisplayTitle(), page.getId());
            }
          }
        }

        return null;
      });
    }
    catch (final RuntimeException e)
    {
      if (LOG.isErrorEnabled())
      {
        // The message includes the string form of the ListBuilder, not individual page titles.
        LOG.error("Cannot launch import to AO for page tree with root pages '" + pages + "': "
            + e.getMessage(), e);
      }
    }
    finally
    {
      if (threadLocal != null)
      {
        RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
      }
    }

  }
}
