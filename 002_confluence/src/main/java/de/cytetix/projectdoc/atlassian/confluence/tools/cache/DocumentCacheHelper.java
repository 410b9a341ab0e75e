/*
 * Rebuilds the cached projectdoc documents for one page or for a page and its descendants. A tree
 * refresh first collects an ordered page list, either from Confluence's own descendant lookup or
 * from a breadth-first walk that keeps only viewable pages with document properties. It then
 * optionally invalidates those pages' cached documents, replaces each document in forward order,
 * reverse order or both, and finally reindexes the whole list if requested. Each single page
 * replacement opens a request-thread cache for its conversion context and disposes of it
 * afterwards. The single page entry points skip the traversal and the up-front invalidation.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.cache;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.google.common.collect.Lists;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.UpdateDocumentEventListener;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refresh the document cache from the updated page content.
 */
public class DocumentCacheHelper implements DocumentCacheRefreshService
{
  // ********************************** Fields **********************************
  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentCacheHelper.class);

  /**
   * Gives write access to the document cache.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Used to invalidate documents in the document cache.
   */
  private final ProjectdocDocumentManagementService documentManagementService;

  /**
   * Checks whether the current user is allowed to view pages.
   */
  private final ProjectdocUser user;

  /**
   * Gives access to the Lucene index to refresh the indexing of the page.
   */
  private final ConfluenceIndexer luceneIndexer;

  /**
   * Gives access to the page contents maintained by projectdoc.
   */
  private final ProjectdocMarkerSupport contentMarkerSupport;

  /**
   * Removes projectdoc page fragment instances if a page is updated.
   */
  private final ProjectdocPageFragmentsService pageFragmentsService;

  /**
   * Supports transforming of content to mappable representations.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * Gives access to help analyze space administration settings.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param documentService
   *          gives write access to the document cache.
   * @param user
   *          checks whether the current user is allowed to view pages.
   * @param luceneIndexer
   *          gives access to the Lucene index to refresh the indexing of the
   *          page.
   * @param documentManagementService
   *          used to invalidate documents in the document cache.
   * @param contentMarkerSupport
   *          gives access to the page contents maintained by projectdoc.
   * @param pageFragmentsService
   *          removes projectdoc page fragment instances if a page is updated.
   * @param xhtmlContent
   *          supports transforming of content to mappable representations.
   * @param spaceAdminCenter
   *          the helper to access the space administration settings.
   */
  public DocumentCacheHelper(final ProjectdocDocumentService documentService,
      final ProjectdocDocumentManagementService documentManagementService,
      final ProjectdocUser user, final ConfluenceIndexer luceneIndexer,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService pageFragmentsService,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter)
  {
    this.documentService = documentService;
    this.documentManagementService = documentManagementService;
    this.user = user;
    this.luceneIndexer = luceneIndexer;
    this.contentMarkerSupport = contentMarkerSupport;
    this.pageFragmentsService = pageFragmentsService;
    this.xhtmlContent = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  // ********************************* Methods **********************************

  /**
   * {@inheritDoc}
   *
   * @param rootPage
   *          {@inheritDoc}
   */
  @Override
  public void refreshTree(final Page rootPage)
  {
    // DEFAULT means breadth-first traversal, refresh in both directions, reindexing on and cache
    // removal first on.
    refreshTree(CacheRefreshConfig.DEFAULT, rootPage);
  }

  /**
   * {@inheritDoc}
   *
   * @param config
   *          {@inheritDoc}
   * @param rootPage
   *          {@inheritDoc}
   */
  @Override
  public void refreshTree(final CacheRefreshConfig config, final Page rootPage)
  {
    // A null root is ignored without an exception.
    if (rootPage == null)
    {
      return;
    }

    // Permission is checked here only for the root; the breadth-first walk checks each child
    // again, while the native traversal takes every descendant without a check.
    if (user.hasPermissionsToView(rootPage))
    {
      refresh(config, rootPage);
    }
  }

  private void refresh(final CacheRefreshConfig config,
      final Page currentPage)
  {
    // Only NATIVE selects Confluence's descendant list; every other strategy, including
    // BREADTH_FIRST, uses the filtering walk below, so the page list depends on the strategy.
    final List<Page> pages = config
        .isTraverseStrategy(RefreshTraverseStrategy.NATIVE) ? findChildrenNative(currentPage)
            : findChildrenBreadthFirst(currentPage);
    if (LOG.isDebugEnabled())
    {
      log("Processing pages", pages);
    }

    // Invalidation runs for the whole list before any page is refreshed.
    if (config.isRemoveFromCacheFirstRequested())
    {
      clearCache(pages);
    }

    if (LOG.isDebugEnabled())
    {
      log("-- Refreshing pages", pages);
    }

    // The default branch serves FORWARD_AND_REVERSE and refreshes each page twice; for the list
    // [root, A, B] the order is root, A, B, B, A, root.
    switch (config.getRefreshStrategy())
    {
      case FORWARD:
        refreshFromRootToLeaves(config, pages);
        break;
      case REVERSE:
        refreshFromLeavesToRoot(config, pages);
        break;
      default:
        refreshFromRootToLeaves(config, pages);
        refreshFromLeavesToRoot(config, pages);
        break;
    }

    // Reindexing happens once per page here, after all passes, because the tree passes call
    // refreshPage with reindexing turned off.
    final boolean reindexRequested = config.isReindexRequested();
    if (reindexRequested)
    {
      if (LOG.isDebugEnabled())
      {
        log("-- Reindexing pages", pages);
      }
      reindex(pages);
    }
  }

  private void clearCache(final List<Page> pages)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Cache invalidation requested.");
    }

    // Invalidation needs a request-thread cache; without one the step is skipped and only a debug
    // message is written.
    final boolean hasCache = RequestThreadLocal.hasCache();
    if (hasCache)
    {
      for (final Page page : pages)
      {
        documentManagementService.invalidateDocument(spaceAdminCenter,
            documentService, page);
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("No cache present. Skipping cache invalidation.");
      }
    }
  }

  private void reindex(final List<Page> pages)
  {
    for (final Page page : pages)
    {
      luceneIndexer.reIndex(page);
    }
  }

  private List<Page> findChildrenNative(final Page currentPage)
  {
    // The root goes first and the descendants follow in the order Confluence returns them; the
    // capacity reserves one extra slot for the root.
    final List<Page> descendants = currentPage.getDescendants();
    final List<Page> pages = new ArrayList<>(descendants.size() + 1);
    pages.add(currentPage);
    pages.addAll(descendants);
    return pages;
  }

  private List<Page> findChildrenBreadthFirst(final Page currentPage)
  {
    // pages collects the result in visit order, and queue holds pages whose children still have to
    // be examined; both are linked lists so that removing the head is cheap.
    final List<Page> pages = new LinkedList<Page>();
    final List<Page> queue = new LinkedList<Page>();
    pages.add(currentPage);
    findChildren(currentPage, pages, queue);

    while (!queue.isEmpty())
    {
      // Taking from the head gives first-in first-out order: for a root with children A and B,
      // where A has child C, the result is [root, A, B, C].
      final Page next = queue.remove(0);
      // Pages without children are dropped from the queue without loading their child list.
      if (next.hasChildren())
      {
        findChildren(next, pages, queue);
      }
    }

    return pages;
  }

  private void refreshFromLeavesToRoot(final CacheRefreshConfig config,
      final List<Page> pages)
  {
    // Lists.reverse yields a reversed view of the same list, so with breadth-first order the
    // deepest pages are refreshed first and the root last.
    final List<Page> reversePages = Lists.reverse(pages);
    for (final Page page : reversePages)
    {
      final long pageId = page.getId();
      // Passing false defers reindexing to the final step of the tree refresh.
      refreshPage(config, page, pageId, false);
    }
  }

  private void refreshFromRootToLeaves(final CacheRefreshConfig config,
      final List<Page> pages)
  {
    for (final Page page : pages)
    {
      final long pageId = page.getId();
      refreshPage(config, page, pageId, false);

      // Fragments are cleared only in the forward pass, so a refresh with REVERSE alone leaves
      // page fragments in place.
      pageFragmentsService.clearFragmentsFor(pageId);
    }
  }

  private void refreshPage(final CacheRefreshConfig config, final Page page,
      final long pageId, final boolean reindexRequested)
  {
    if (LOG.isDebugEnabled())
    {
      logProgress(page);
    }

    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page);
    final ConversionContext conversionContext = config
        .createConversionContext(confluenceDocument);
    // The update mode is set on the context before the request cache and the document replacement
    // use it.
    UpdateDocumentEventListener.setUpdateMode(conversionContext);

    // The returned cache handle may be null, which is why the finally block checks it before
    // disposing.
    final RequestThreadLocal requestThreadLocal = RequestThreadLocal
        .ensureCache(conversionContext);
    try
    {
      // A null result means no document could be built for the page; such pages are only logged
      // and never reindexed.
      final ProjectdocDocument document = documentService.replaceDocument(
          spaceAdminCenter, page, conversionContext);
      if (document == null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Cannot fetch document for page {}. "
                  + "This page {} is probably no projectdoc document.",
              pageId, PageUtils.toReferenceString(page));
        }
      }
      else if (reindexRequested)
      {
        luceneIndexer.reIndex(page);
      }
    }
    finally
    {
      if (requestThreadLocal != null)
      {
        requestThreadLocal.dispose();
      }
    }
  }

  private void findChildren(final Page currentPage, final List<Page> pages,
      final List<Page> queue)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Find children for {} ...",
          PageUtils.toReferenceString(currentPage));
      log("Queue", queue);
    }

    // A read-only page helper is created for each call and only used to test pages for document
    // properties.
    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper
        .readOnlyMode(xhtmlContent, contentMarkerSupport);

    final List<Page> childPages = currentPage.getChildren();
    for (final Page childPage : childPages)
    {
      // A child that is not viewable or has no document properties is neither listed nor queued,
      // so its entire subtree is left out of the refresh.
      if (user.hasPermissionsToView(childPage))
      {
        if (projectdocPageHelper.hasDocumentProperties(childPage))
        {
          LOG.debug("Add page '{}' ({}) to queue", childPage.getDisplayTitle(),
              childPage.getId());
          queue.add(childPage);
          pages.add(childPage);
        }
      }
    }
  }

  /**
   * Despite the parameter name, any page list is logged here, framed by two lines that show its
   * size.
   */
  private void log(final String kind, final List<Page> queue)
  {
    final int count = queue.size();
    LOG.debug("{} ----------------------------------- count: {}", kind, count);
    for (final Page page : queue)
    {
      LOG.debug("{} '{}'", kind, page.getDisplayTitle());
    }
    LOG.debug("{} ----------------------------------- count: {}", kind, count);
  }

  private void logProgress(final Page page)
  {
    LOG.debug("Refreshing page '{}' with ID={} from persistent caches.",
        page.getDisplayTitle(), page.getId());
  }

  @Override
  public void refreshPage(final Page page)
  {
    refreshPage(CacheRefreshConfig.DEFAULT, page);
  }

  /**
   * A single page refresh honours the reindex flag right away and clears fragments afterwards, but
   * it ignores the traversal strategy, the refresh direction and the request to remove documents
   * from the cache first.
   */
  @Override
  public void refreshPage(final CacheRefreshConfig config, final Page page)
  {
    // A null page is ignored; a page the user cannot view is also skipped without notice.
    if (page == null)
    {
      return;
    }

    if (user.hasPermissionsToView(page))
    {
      final long pageId = page.getId();
      final boolean reindexRequested = config.isReindexRequested();
      refreshPage(config, page, pageId, reindexRequested);
      pageFragmentsService.clearFragmentsFor(pageId);
    }
  }
}
