/*
 * Turns query hits into property documents, dropping pages that are not projectdoc documents or
 * whose projectdoc document cannot be loaded. There are two paths. In the first,
 * filterSearchResult loads each search result through filter(SearchResult), runs the query's
 * result handlers on it, and collects the accepted documents into a list. In the second, the
 * filter methods that take a PagePager stream pages to a DocumentHandler. When the query requires
 * sorting, they first buffer every document in SortingDocumentHandler, then sort and truncate the
 * buffer before forwarding it. Each loaded document gets its own conversion context, which
 * calcConversionContext derives from the context this executor was built with.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.PageHierarchyUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.SearchResultConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.ProjectdocLongRunningTaskContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.sort.ComparatorRegistry;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractQueryExecuter
{
  // ********************************* Constants ********************************

  private static final Logger LOG = LoggerFactory.getLogger(AbstractQueryExecuter.class);

  // ********************************* Fields ***********************************

  protected final Query query;

  protected final ConversionContext conversionContext;

  protected final I18NBean i18n;

  protected final ProjectdocUser user;

  /**
   * Used only to build read-only page helpers that decide whether a page is a projectdoc document.
   */
  protected final XhtmlContentHandler xhtmlContentNoMetrics;

  protected final SpaceAdminCenter spaceAdminCenter;

  protected final SpaceManager spaceManager;

  protected final ProjectdocMarkerSupport contentMarkerSupport;

  protected final SpaceKeysSpecification spaceKeySpec;

  protected final PageManager pageManager;

  /**
   * Loads the projectdoc document behind a Confluence document; a null result means the hit is
   * dropped.
   */
  private final ProjectdocDocumentService storeService;

  /**
   * Passed to the query when it builds its sort comparator.
   */
  protected final FragmentRenderer renderer;

  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param query
   *          the query to execute.
   * @param renderer
   *          the renderer to render sub-fragments as required by the definition.
   */
  AbstractQueryExecuter(final Query query,
      final ConversionContext conversionContext,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final ProjectdocMarkerSupport contentMarkerSupport, final I18NBean i18n,
      final ProjectdocUser user,
      final PageManager pageManager,
      final ProjectdocDocumentService storeService,
      final FragmentRenderer renderer)
  {
    this.query = query;
    this.conversionContext = conversionContext;
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.i18n = i18n;
    this.user = user;
    // Taken from the query at construction, so the query must not be null here.
    this.spaceKeySpec = query.getSpaceKeys();
    this.pageManager = pageManager;
    this.storeService = storeService;
    this.renderer = renderer;
  }

  // ********************************* Methods **********************************

  // --- helpers -----------------------------------------------------------

  protected List<PropertiesDocument> filterSearchResult(
      final List<? extends SearchResult> searchResults)
  {
    // This list is also handed to every result handler, so a handler sees the documents accepted
    // before the current one.
    final List<PropertiesDocument> hits =
        new ArrayList<PropertiesDocument>(searchResults.size());
    for (final SearchResult searchResult : searchResults)
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "   fetching confluence page ...");
      }
      // A failure on one search result is logged and the loop moves on to the next result, so the
      // whole list is not lost.
      try
      {
        final PropertiesDocument document = filter(searchResult);
        if (document == null)
        {
          // Null means the page is missing, is not a projectdoc document, or its document could
          // not be loaded; filter has already logged the reason.
          continue;
        }

        applyHandlers(hits, document);

        if (ProjectdocLoggingComponents.isDebugEnabled())
        {
          ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
              "   hit added to list as projectdoc document ...");
        }
      }
      catch (final Exception e)
      {
        LOG.warn("Cannot transform document {}:{}: {}:{}",
            new Object[]
        { searchResult.getSpaceKey(), searchResult.getDisplayTitle(),
            e.getClass().getName(), e.getMessage() });
        LOG.warn("Stacktrace for transforming failure:", e);
      }
    }
    return hits;
  }

  /**
   * Runs every result handler, even after one has rejected the document, because the loop never
   * breaks. The document is added only if all handlers return true. For example, with handlers
   * returning true, false and true, all three run and the document is not added. With no handlers,
   * the document is always added.
   */
  private void applyHandlers(final List<PropertiesDocument> hits,
      final PropertiesDocument document)
  {
    boolean addDocument = true;
    final List<QueryResultHandler> resultHandlers = query.getResultHandlers();
    for (final QueryResultHandler handler : resultHandlers)
    {
      final boolean result = handler.execute(hits, document);
      if (addDocument && !result)
      {
        addDocument = false;
      }
    }

    if (addDocument)
    {
      hits.add(document);
    }
  }

  /**
   * Returns null in three cases: the page cannot be resolved, the page is not a projectdoc
   * document, or the store returns no document. Otherwise it pairs the Confluence document with
   * its loaded projectdoc document.
   */
  protected PropertiesDocument filter(final SearchResult searchResult)
  {
    final ConfluenceDocument confluenceDocument =
        new SearchResultConfluenceDocument(pageManager, searchResult);
    final Page page = confluenceDocument.getPage();
    final ProjectdocPageHelper projectdocPageHelper =
        ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
            contentMarkerSupport);

    ProjectdocDocument projectdocDocument = null;
    if (page != null && projectdocPageHelper.isProjectdocDocument(page))
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "   fetching projectdoc document ...");
      }

      // This local shadows the field: it is the per-document context, derived from the executor's
      // own context.
      final ConversionContext conversionContext =
          calcConversionContext(confluenceDocument);
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      projectdocDocument =
          storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
              loadContext);

      if (projectdocDocument == null)
      {
        // Inside a long-running task or a page-hierarchy deletion, a missing document is logged
        // only at debug level. In every other case it is logged as a warning.
        if (ProjectdocLongRunningTaskContext.isLongRunningTaskContext()
            || PageHierarchyUtils.isDeletePageHierarchyContext())
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug(
                "Filter Hits for query({}): Cannot find projectdoc document "
                    + "for (removing hit): {} Call hierarchy:\n{}",
                new Object[]
                { query, confluenceDocument,
                    LoggingUtils.getCytetixStackTrace() });
          }
        }
        else
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Filter Hits for query({}): "
                + "Cannot find projectdoc document for (removing hit): {} ",
                query, confluenceDocument);
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Call hierarchy: "
                  + LoggingUtils.getCytetixStackTrace());
            }
          }

        }
        return null;
      }

      return new PropertiesDocument(confluenceDocument, projectdocDocument);
    }

    // Reached when the page is null or carries no projectdoc marker.
    if (LOG.isWarnEnabled())
    {
      LOG.warn("Page "
          + (page != null ? Long.valueOf(page.getId()) : "null")
          + " is not a projectdoc document. Skipping ...");
    }

    return null;
  }

  /**
   * The order of the checks decides the result. A space-console context always yields a
   * space-console context, even if it is also a Lucene runtime or administration context.
   * Otherwise a plain document context is created, unless the executor's context is a Lucene
   * runtime or administration context, in which case an administration context is used.
   */
  private ConversionContext calcConversionContext(
      final ConfluenceDocument confluenceDocument)
  {
    final ConversionContext conversionContext;
    if (ProjectdocSpaceAdminCenter.isSpaceConsoleContext(this.conversionContext))
    {
      conversionContext = confluenceDocument.createSpaceConsoleContext();
    }
    else if (!TransclusionMode
        .isLuceneRuntimeContext(this.conversionContext)
        && !AdministrationMode
            .isAdministrationContext(this.conversionContext))
    {
      conversionContext = confluenceDocument.createContext();
    }
    else
    {
      conversionContext = confluenceDocument.createAdministrationContext();
    }
    return conversionContext;
  }

  /**
   * Buffers every document, because sorting needs the full set first. Its capacity is sized from
   * the pager's search-result count.
   */
  private final class SortingDocumentHandler implements DocumentHandler
  {
    private final Locale locale;

    private final List<PropertiesDocument> hits;

    private SortingDocumentHandler(final Locale locale, final int size)
    {
      this.locale = locale;
      hits = new ArrayList<PropertiesDocument>(size);
    }

    @Override
    public void handle(final PropertiesDocument document)
    {
      hits.add(document);
    }

    /**
     * Sorts the buffered hits in place, cuts them to the query's maximum hit count, and then
     * forwards them to the target handler in sorted order.
     */
    private void process(final DocumentHandler handler)
    {
      final List<PropertiesDocument> sortedHits =
          truncate(sortHits(locale, hits), query.getMaxHitCount());

      for (final PropertiesDocument document : sortedHits)
      {
        handler.handle(document);
      }
    }
  }

  /**
   * Truncation to the maximum hit count happens only on the sorting path. When no sort is
   * required, every loaded document goes straight to the handler as the pager yields it.
   */
  protected void filter(final Locale locale,
      final PagePager pager,
      final DocumentHandler handler)
  {
    if (query.isSortRequired())
    {
      final SortingDocumentHandler sortingHandler =
          new SortingDocumentHandler(locale, pager.getSize());
      filter(pager, sortingHandler);
      sortingHandler.process(handler);
    }
    else
    {
      filter(pager, handler);
    }
  }

  /**
   * Unlike filterSearchResult, this method has no per-page try/catch, so an exception thrown while
   * loading a page leaves the loop. A missing document is always logged as a warning here,
   * regardless of task context.
   */
  protected void filter(final PagePager pager,
      final DocumentHandler handler)
  {
    final ProjectdocPageHelper projectdocPageHelper =
        ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
            contentMarkerSupport);

    for (final Page page : pager)
    {

      if (page != null && projectdocPageHelper.isProjectdocDocument(page))
      {
        if (ProjectdocLoggingComponents.isDebugEnabled())
        {
          ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
              "   fetching projectdoc document ...");
        }

        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);

        final ConversionContext conversionContext =
            calcConversionContext(confluenceDocument);
        final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);
        final ProjectdocDocument projectdocDocument =
            storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
                loadContext);

        if (projectdocDocument == null)
        {
          if (LOG.isWarnEnabled())
          {
            final String message =
                "Filter Hits: Cannot find projectdoc document "
                    + "for (removing hit)" + confluenceDocument;
            LOG.warn(message);
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Call hierarchy: "
                  + LoggingUtils.getCytetixStackTrace());
            }
          }
          continue;
        }

        final PropertiesDocument document =
            new PropertiesDocument(confluenceDocument, projectdocDocument);
        handler.handle(document);
      }
      else
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Page "
              + (page != null ? Long.valueOf(page.getId()) : "null")
              + " is not a projectdoc document. Skipping ...");
        }
      }
    }
  }

  /**
   * Sorts the hits.
   * 
   * @param locale
   *          the language to sort documents.
   * @param filteredHits
   *          the hits to be sorted.
   * @return the sorted hits.
   */
  protected List<PropertiesDocument> sortHits(final Locale locale,
      final List<PropertiesDocument> filteredHits)
  {
    // Sorts the given list in place and returns the same instance. The comparator comes from the
    // query and is built from the executor's context, the renderer, the locale and a registry
    // backed by the page manager.
    final ComparatorRegistry registry = new ComparatorRegistry(pageManager);
    final Comparator<? super PropertiesDocument> comparator =
        query.getComparator(conversionContext, renderer, locale, registry);
    filteredHits.sort(comparator);
    return filteredHits;
  }

  /**
   * Restricts the hits to the maximum count.
   * 
   * @param hits
   *          the hits to truncate.
   * @param maxHitCount
   *          the maximum number of hits to keep.
   * @return the truncated hits.
   */
  protected List<PropertiesDocument> truncate(
      final List<PropertiesDocument> hits,
      final int maxHitCount)
  {
    // When the list is longer than the maximum, the result is a subList view backed by the
    // original list. For example, 10 hits with a maximum of 3 give the first three hits, while 3
    // hits with a maximum of 5 return the original list unchanged.
    if (maxHitCount < hits.size())
    {
      return hits.subList(0, maxHitCount);
    }
    return hits;
  }
}
