/*
 * Reindexes projectdoc documents, either by space (reindexSpace) or by a list of page ids
 * (reindexPages). Each entry point first counts the pages it will consider and stores that as the
 * context's page total. It then ensures a request cache of documents is bound to the thread and
 * walks the selected spaces or pages. For each projectdoc page it replaces the stored document
 * and, when an indexer is present, reindexes the page in Lucene. A space or page is only processed
 * when the context has all privileges or the user may administer its space. Failures on single
 * pages are logged and do not stop the run.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reindexer
{
  private static final Logger LOG = LoggerFactory.getLogger(Reindexer.class);

  private final ProjectdocUser user;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final ProjectdocDocumentService documentService;

  /**
   * May be null; then runReindexOnWithoutCount only replaces the stored document and skips the
   * Lucene reindex.
   */
  private final ConfluenceIndexer luceneIndexer;

  private final XhtmlContentHandler xhtmlContent;

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final SpaceAdminCenter spaceAdminCenter;

  public Reindexer(final ProjectdocUser user, final SpaceManager spaceManager,
      final PageManager pageManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final SpaceAdminCenter spaceAdminCenter)
  {
    this.user = user;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.documentService = documentService;
    this.luceneIndexer = luceneIndexer;
    this.xhtmlContent = xhtmlContent;
    this.confluenceCache = confluenceCache;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  public void reindexSpace(final ReindexContext context)
  {
    // Runs first so the page total is set before any page is processed; it applies the same space
    // selection as the loop below.
    initSpace(context);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start reindexing projectdoc spaces.");
    }

    // Null when a cache was already bound to the thread; the finally block only cleans up when
    // this is non-null, so a cache owned by the caller stays in place.
    RequestThreadLocal threadLocal = provideDocumentCache();

    try
    {
      final boolean currentOnly = context.getConfig().isProcessOnlyCurrentPages();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Start restoring pages for projectdoc.");
      }
      final String[] spaceKeys = context.getConfig().getSpaceKeys();

      // An empty key array selects all current spaces; keys that resolve to no space are ignored
      // here and in initSpace.
      if (spaceKeys.length == 0)
      {
        final Collection<String> keys =
            spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
        for (final String spaceKey : keys)
        {
          final Space space = spaceManager.getSpace(spaceKey);
          if (space != null)
          {
            reindexSpace(context, currentOnly, space);
          }
        }
      }
      else
      {
        for (final String spaceKey : spaceKeys)
        {
          final Space space = spaceManager.getSpace(spaceKey);
          if (space != null)
          {
            reindexSpace(context, currentOnly, space);
          }
        }
      }
    }
    finally
    {
      if (threadLocal != null)
      {
        RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
      }
    }
    // The message reports the page total computed up front, not the processed count;
    // ReindexSpacesTask sets its own status after this returns.
    final ReindexConfig config = context.getConfig();
    final String message = "Processed successfully " + context.getPageTotal()
        + " pages reindexing " + config.toString();
    context.setStatus(message);
    context.setCompletedSuccessfully(true);
    if (LOG.isDebugEnabled())
    {
      LOG.debug(message);
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Transaction for reindexing projectdoc ended.");
    }
  }

  /**
   * Sums calcPages over the same spaces the reindex loop visits. For example, three selected
   * spaces with 10, 5 and 7 pages, where the 5-page space is archived, give a total of 17.
   */
  private void initSpace(final ReindexContext context)
  {
    final ReindexConfig config = context.getConfig();
    final String[] spaceKeys = config.getSpaceKeys();

    int count = 0;
    if (spaceKeys.length == 0)
    {
      final Collection<String> keys =
          spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
      for (final String spaceKey : keys)
      {
        final Space space = spaceManager.getSpace(spaceKey);
        if (space != null)
        {
          count += calcPages(context, space);
        }
      }
    }
    else
    {
      for (final String spaceKey : spaceKeys)
      {
        final Space space = spaceManager.getSpace(spaceKey);
        if (space != null)
        {
          count += calcPages(context, space);
        }
      }
    }

    context.setPageTotal(count);
  }

  /**
   * Returns 0 for a space that lacks the privilege or admin permission, is not indexable or is
   * archived, so those spaces add nothing to the total. Otherwise it returns the size of the page
   * list fetched with the current-only flag.
   */
  private int calcPages(final ReindexContext context, final Space space)
  {
    if ((context.hasAllPrivileges() || user.hasPermissionsToAdminister(space))
        && space.isIndexable() && !space.isArchived())
    {
      final ReindexConfig config = context.getConfig();
      final int pageCount =
          pageManager.getPages(space, config.isProcessOnlyCurrentPages()).size();
      return pageCount;
    }
    return 0;
  }

  /**
   * A space that fails the permission check is passed over without logging; a non-indexable or
   * archived space is logged and left before the status is updated.
   */
  public void reindexSpace(final ReindexContext context,
      final boolean currentOnly, final Space space)
  {
    if (context.hasAllPrivileges() || user.hasPermissionsToAdminister(space))
    {
      final String message = String.format("Start reindexing space %s.", space.getKey());
      if (LOG.isDebugEnabled())
      {
        LOG.debug(message);
      }

      if (!space.isIndexable() || space.isArchived())
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Skipping space '{}' since it is either not indexable or is archived.",
              space.getName());
        }
        return;
      }

      context.setStatus(message);

      restoreProjectdocPages(context, currentOnly, space);
    }
  }

  private void restoreProjectdocPages(final ReindexContext context,
      final boolean currentOnly, final Space space)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Reindexing pages of space '{}'.", space.getName());
    }
    // In tree mode only pages without a parent start a walk, and the page overload covers their
    // descendants. Otherwise every page of the space is handled on its own.
    final boolean treeMode = context.getConfig().isTreeMode();

    if (treeMode)
    {
      for (final Page page : pageManager.getPages(space, currentOnly))
      {
        if (null == page.getParent())
        {
          restoreProjectdocPages(context, currentOnly, page);
        }
      }
    }
    else
    {
      for (final Page page : pageManager.getPages(space, currentOnly))
      {
        // Flat mode builds a fresh conversion context for each page; tree mode reuses the root
        // page's context for all its descendants.
        final ConversionContext conversionContext =
            new DefaultConversionContext(page.toPageContext());
        runReindexOn(context, conversionContext, page);
      }
    }
  }

  /**
   * Returns true for a page that is not indexable or that the write-mode helper does not recognise
   * as a projectdoc document; the indexable check comes first.
   */
  private boolean skip(final Page page)
  {
    if (!page.isIndexable())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            " > Skipping reindexing page '{}' since it is not indexable.",
            page.getDisplayTitle());
      }
      return true;
    }

    final ProjectdocPageHelper projectdocPageHelper =
        ProjectdocPageHelper.writeMode(xhtmlContent, contentMarkerSupport);
    if (!projectdocPageHelper.isProjectdocDocument(page))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            " > Skipping reindexing page '{}' since it is not a projectdoc document.",
            page.getDisplayTitle());
      }
      return true;
    }

    return false;
  }

  public void reindexPages(final ReindexContext context)
  {
    // Counts only pages that pass the same filters as the loop below: the page exists, is the
    // latest version, is current when only current pages are wanted, and passes the permission
    // check.
    initPages(context);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start reindexing projectdoc documents: {}",
          context.getConfig().getPageIds());
    }

    final RequestThreadLocal threadLocal = provideDocumentCache();

    try
    {
      final boolean currentOnly = context.getConfig().isProcessOnlyCurrentPages();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Start restoring pages for projectdoc.");
      }

      final List<Long> pageIds = context.getConfig().getPageIds();
      // Ids are not de-duplicated, so a repeated id is processed and counted once per occurrence.
      for (final long pageId : pageIds)
      {
        final Page page = pageManager.getPage(pageId);
        if (page == null //
            || !page.isLatestVersion() //
            || (currentOnly && !page.isCurrent()))
        {
          continue;
        }

        if (!context.hasAllPrivileges() && !user.hasPermissionsToAdminister(page.getSpace()))
        {
          continue;
        }

        restoreProjectdocPages(context, currentOnly, page);
      }
    }
    finally
    {
      if (threadLocal != null)
      {
        RequestThreadLocal.cleanupThreadLocalContext(threadLocal);
      }
    }

    final ReindexConfig config = context.getConfig();
    final String message = "Processed successfully " + context.getPageTotal()
        + " pages reindexing " + config.toString();
    context.setStatus(message);
    context.setCompletedSuccessfully(true);

    if (LOG.isDebugEnabled())
    {
      LOG.debug(message);
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Transaction for reindexing projectdoc pages ended.");
    }
  }

  /**
   * Returns the newly created thread-local when no cache was bound, or null when one already
   * existed; callers use this to decide whether to clean up.
   */
  private RequestThreadLocal provideDocumentCache()
  {
    RequestThreadLocal threadLocal = null;
    final boolean hasCache = RequestThreadLocal.hasCache();
    if (!hasCache)
    {
      // Create cache not yet present
      final ProjectdocDocumentCache requestCache =
          new ProjectdocDocumentCache(confluenceCache);
      threadLocal = RequestThreadLocal.create(requestCache);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("projectdoc reindexer created own cache in thread-local: "
                + threadLocal);
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG
            .debug("projectdoc reindexer uses cache found in thread-local.");
      }
    }
    return threadLocal;
  }

  private void initPages(final ReindexContext context)
  {
    final ReindexConfig config = context.getConfig();
    final boolean treeMode = config.isTreeMode();
    final boolean currentOnly = config.isProcessOnlyCurrentPages();

    int count = 0;
    final List<Long> pageIds = context.getConfig().getPageIds();
    for (final long pageId : pageIds)
    {
      final Page page = pageManager.getPage(pageId);
      if (page == null //
          || !page.isLatestVersion() //
          || (currentOnly && !page.isCurrent()))
      {
        continue;
      }

      if (!context.hasAllPrivileges() && !user.hasPermissionsToAdminister(page.getSpace()))
      {
        continue;
      }

      if (treeMode)
      {
        // In tree mode a page counts with all its descendants; a page with 3 descendants adds 4.
        // Descendants are counted before the latest-version and current filters that
        // restoreProjectdocPages applies to them.
        count += pageManager.getDescendants(page).size() + 1;
      }
      else
      {
        count++;
      }
    }

    context.setPageTotal(count);
  }

  /**
   * Processes the given page and, in tree mode, every descendant that is the latest version and,
   * when only current pages are wanted, current. Only the given page goes through runReindexOn, so
   * descendants do not increase the processed count.
   */
  private void restoreProjectdocPages(final ReindexContext context, final boolean currentOnly, final Page page)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Reindexing page '{}'.", page.getId());
    }

    final ConversionContext conversionContext =
        new DefaultConversionContext(page.toPageContext());

    runReindexOn(context, conversionContext, page);

    if (context.getConfig().isTreeMode())
    {
      for (final Page descendant : pageManager.getDescendants(page))
      {
        if (descendant.isLatestVersion() && (!currentOnly || descendant.isCurrent()))
        {
          runReindexOnWithoutCount(context, conversionContext, descendant);
        }
      }
    }
  }

  private void runReindexOn(final ReindexContext context,
      final ConversionContext conversionContext, final Page page)
  {
    // The count rises before the skip check, so pages later skipped as non-indexable or
    // non-projectdoc still count as processed.
    context.incrementPageCount();
    runReindexOnWithoutCount(context, conversionContext, page);
  }

  private void runReindexOnWithoutCount(final ReindexContext context,
      final ConversionContext conversionContext, final Page page)
  {
    if (skip(page))
    {
      return;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug(" >> Restore page '{}' in AO tables.", page.getDisplayTitle());
    }

    try
    {
      final ProjectdocDocument document = documentService
          .replaceDocument(spaceAdminCenter, page, conversionContext);
      // A null document means nothing was stored for the page, so Lucene is not touched either.
      if (document == null)
      {
        // no document restored, so nothing to reindex
        return;
      }

      if (luceneIndexer != null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(" >> Reindex page '{}' in Lucene.", page.getDisplayTitle());
        }
        luceneIndexer.reIndex(page);
      }
    }
    catch (final Throwable e)
    {
      if (LOG.isErrorEnabled())
      {
        final String msg = String.format(
            " >> Restoring page '%s' in AO tables FAILED: ",
            page.getDisplayTitle());
        LOG.error(msg, e);
      }
    }
  }

}
