package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces pages in a forward run, remembering the IDs of the processed pages
 * per space, and refreshes and re-indexes them in a backward run.
 */
public class RefreshPageTwoWaysInMemoryLongPhaseExecution
    extends AbstractRefreshPagePhaseExecution
{
  /**
   * The logger to be used.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(RefreshPageTwoWaysInMemoryLongPhaseExecution.class);

  // ********************************* Fields *********************************

  /**
   * Runs transactional methods.
   */
  private final TxManagedService txManager;

  /**
   * Page IDs assigned by space keys.
   */
  private final Map<String, LinkedList<Long>> processedPages =
      new LinkedHashMap<>();

  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link RefreshPageTwoWaysInMemoryLongPhaseExecution} to
   * refresh Confluence pages (wiki guMarkup).
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param spaceAdminCenter
   *          access to space information.
   * @param documentService
   *          the service to hand the document store.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   * @param txManager
   *          the transaction manager to call transactional methods of other
   *          objects.
   */
  public RefreshPageTwoWaysInMemoryLongPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    this(i18n, report, null, spaceAdminCenter, documentService, luceneIndexer,
        txManager, transactionTemplate);
  }

  /**
   * Creates a new {@link RefreshPageTwoWaysInMemoryLongPhaseExecution} to
   * refresh Confluence pages (wiki guMarkup).
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param spaceAdminCenter
   *          access to space information.
   * @param documentService
   *          the service to hand the document store.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   * @param txManager
   *          the transaction manager to call transactional methods of other
   *          objects.
   */
  public RefreshPageTwoWaysInMemoryLongPhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    this(i18n, null, pages, spaceAdminCenter, documentService, luceneIndexer,
        txManager, transactionTemplate);
  }

  /**
   * Creates a new {@link RefreshPageTwoWaysInMemoryLongPhaseExecution} to
   * refresh Confluence pages (wiki guMarkup).
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param spaceAdminCenter
   *          access to space information.
   * @param documentService
   *          the service to hand the document store.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   * @param txManager
   *          the transaction manager to call transactional methods of other
   *          objects.
   */
  public RefreshPageTwoWaysInMemoryLongPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    super(i18n, report, pages, spaceAdminCenter, txManager, documentService,
        luceneIndexer, transactionTemplate);
    this.txManager = txManager;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Starting forward run ...");
    }

    super.execute();

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Starting backward run on processed pages (shown in forward order, will be traversed backward): {}",
          toString(processedPages));
    }

    runBackwards();

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Finished with both runs.");
    }

    return report;
  }

  private String toString(final Map<String, LinkedList<Long>> processedPages)
  {
    // Sized for 16 KiB of characters up front so a debug dump of many page IDs rarely has to
    // regrow the buffer.
    final StringBuilder buffer = new StringBuilder(1024 * 16);

    for (final Map.Entry<String, LinkedList<Long>> entry : processedPages
        .entrySet())
    {
      final String spaceKey = entry.getKey();
      buffer.append(spaceKey).append(':');

      for (final Long pageId : entry.getValue())
      {
        buffer.append(' ').append(pageId);
      }

      buffer.append('\n');
    }

    return buffer.toString();
  }

  /**
   * Walks the spaces in the order they were first seen, but within each space handles the pages
   * last-replaced-first, so a page is refreshed only after every page replaced after it.
   */
  private void runBackwards()
  {
    for (final LinkedList<Long> pageIds : processedPages.values())
    {
      // A descending iterator also supports removal, so each ID can be dropped from the map as
      // soon as it is taken.
      final Iterator<Long> i = pageIds.descendingIterator();
      while (i.hasNext())
      {
        final Long pageId = i.next();
        // The page is loaded again by ID in a fresh call instead of keeping the Page object from
        // the forward run, so only IDs stay in memory between the runs.
        final Page page = txManager.getPage(pageId.longValue());
        // Removed before the refresh so the list shrinks as the run goes on and an ID that fails
        // is not visited a second time.
        i.remove();

        // A page deleted since the forward run comes back as null; it is skipped but still counted
        // below so the progress total stays balanced.
        if (page != null)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("  ... processing page {}.{} ({}) backward ...",
                page.getSpaceKey(), page.getDisplayTitle(), pageId);
          }

          try
          {
            refresh(page);
            reindex(page);
          }
          catch (final Exception e)
          {
            final String message =
                "Exception caught when refreshing rendered document: "
                    + page.getSpaceKey() + "." + page.getDisplayTitle() + " ("
                    + pageId + "):" + e.getMessage();
            if (LOG.isErrorEnabled())
            {
              LOG.error(message, e);
            }

            report.fail(page, message);
          }
        }

        // Each page adds half the weight here and half in the forward run, so a page handled in
        // both runs adds the full weight; with an odd weight the integer division loses one unit
        // per page.
        incrementFragment(getWeight() / 2, page);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // The page ID is recorded only after replace succeeds, so a page that fails here is never
    // refreshed in the backward run.
    try
    {
      replace(page);

      final String spaceKey = page.getSpaceKey();
      // The first page of a space creates that space's list; the LinkedHashMap keeps spaces in the
      // order their first page arrived.
      final List<Long> list =
          processedPages.computeIfAbsent(spaceKey, k -> new LinkedList<>());
      list.add(page.getId());
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when refreshing rendered document: "
              + page.getSpaceKey() + "." + page.getDisplayTitle() + " ("
              + page.getId() + "):" + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }

      report.fail(page, message);
    }
    finally
    {
      // Counted in finally so a failing page still advances progress by its forward half.
      incrementFragment(getWeight() / 2, page);
    }

    return report;
  }
}
