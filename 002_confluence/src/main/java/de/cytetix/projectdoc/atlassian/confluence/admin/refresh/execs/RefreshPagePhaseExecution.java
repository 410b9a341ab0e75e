package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for a single update step of iterating through
 * an update to the pages.
 */
public class RefreshPagePhaseExecution extends AbstractRefreshPagePhaseExecution
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(RefreshPagePhaseExecution.class);

  /**
   * Captured once when the instance is created, from the thread that constructs it; a different
   * thread later does not change it.
   */
  private final ProjectdocDocumentCache documentCache =
      RequestThreadLocal.getCache();

  // ****************************** Initializer *******************************

  // --- construction -------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param i18n the bean to provide internationalization.
   * @param report the report to update during phase execution.
   * @param pages the iterator through the handled pages.
   * @param spaceAdminCenter the provider for space configurations.
   * @param documentService the service to store an retrieve the cache document
   *          representation based.
   * @param luceneIndexer provide access to update the page index.
   * @param transactionTemplate Service to perform database transactions.
   * @param txManager Manages database transactions.
   * @throws IllegalStateException if no cache is bound to the current request.
   */
  public RefreshPagePhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final TransactionTemplate transactionTemplate,
      final TxManagedService txManager)
  {
    // The superclass constructor runs before the null check below, because field initializers run
    // after the super call.
    super(i18n, report, pages, spaceAdminCenter, txManager, documentService,
        luceneIndexer, transactionTemplate);
    // Fails fast at construction so that a missing cache never surfaces later, part way through a
    // run.
    if (documentCache == null)
    {
      throw new IllegalStateException("No cache configured."
          + " Since this phase execution relies on a cache make"
          + " either sure to provide one or do not use this"
          + " phase execution.");
    }
  }

  // ****************************** Methods ***********************************

  // --- business -----------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // Replace must come before reindex, so the index is built from the updated document.
    try
    {
      replace(page);
      reindex(page);
    }
    catch (final Exception e)
    {
      final String message =
          "Exception caught when refreshing rendered" + " documents: "
              + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      // Records the failure; if replace failed, reindex is skipped for that page.
      report.fail(page, message);
    }
    finally
    {
      // Counts the page whether the refresh succeeded or failed.
      increment(page);
    }

    return report;
  }
}
