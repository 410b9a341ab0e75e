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
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces pages in a forward run, keeping the processed pages in memory, and
 * refreshes and re-indexes them in a backward run.
 */
public class RefreshPageTwoWaysInMemoryPagePhaseExecution
    extends AbstractRefreshPagePhaseExecution
{
  /**
   * The logger to be used.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(RefreshPageTwoWaysInMemoryPagePhaseExecution.class);

  // ********************************* Fields *********************************

  private final LinkedList<Page> processedPages = new LinkedList<>();

  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link RefreshPageTwoWaysInMemoryPagePhaseExecution} to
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
   */
  public RefreshPageTwoWaysInMemoryPagePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final TransactionTemplate transactionTemplate,
      final TxManagedService txManager)
  {
    this(i18n, report, null, spaceAdminCenter, documentService, luceneIndexer,
        transactionTemplate, txManager);
  }

  /**
   * Creates a new {@link RefreshPageTwoWaysInMemoryPagePhaseExecution} to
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
   */
  public RefreshPageTwoWaysInMemoryPagePhaseExecution(final I18NBean i18n,
      final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final TransactionTemplate transactionTemplate,
      final TxManagedService txManager)
  {
    this(i18n, null, pages, spaceAdminCenter, documentService, luceneIndexer,
        transactionTemplate, txManager);
  }

  /**
   * Creates a new {@link RefreshPageTwoWaysInMemoryPagePhaseExecution} to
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
   */
  public RefreshPageTwoWaysInMemoryPagePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final TransactionTemplate transactionTemplate,
      final TxManagedService txManager)
  {
    super(i18n, report, pages, spaceAdminCenter, txManager, documentService,
        luceneIndexer, transactionTemplate);
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute()
  {
    // The forward run in the superclass calls execute(Page) for every page and fills
    // processedPages; the backward run depends on that and has to follow it.
    super.execute();

    runBackwards();

    return report;
  }

  /**
   * Each page adds half of this value per run, 75 in each of the two runs.
   */
  @Override
  public int getWeight()
  {
    return 150;
  }

  /**
   * Refreshes the pages in reverse order of replacement, so the last page replaced is refreshed
   * first.
   */
  private void runBackwards()
  {
    // The Page objects from the forward run are reused as they are, not loaded again, so every
    // processed page stays in memory until this run reaches it.
    final Iterator<Page> i = processedPages.descendingIterator();
    while (i.hasNext())
    {
      final Page page = i.next();
      // Removed before refresh so memory is released as the run goes on; an exception from refresh
      // or reindex here is reported for this page and the backward run continues.
      i.remove();
      try
      {
        refresh(page);
        reindex(page);
      }
      catch (final Exception e)
      {
        final String message =
            "Exception caught when refreshing rendered documents: "
                + e.getMessage();
        if (LOG.isErrorEnabled())
        {
          LOG.error(message, e);
        }

        report.fail(page, message);
      }
      finally
      {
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
    try
    {
      replace(page);
      // Only pages whose replace succeeded are queued for the backward run.
      processedPages.add(page);
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when refreshing rendered documents: "
              + e.getMessage();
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
