/*
 * Runs one rebuild phase per page. For each page handed to execute, the subclass's processDocument
 * hook turns the page into a projectdoc document inside a transaction opened by the
 * TransactionTemplate. When that yields a document, the page is reindexed through the optional
 * ConfluenceIndexer. Failures are logged and recorded in the shared report instead of being
 * thrown. The progress counter advances for each page whether it succeeded or not, so the phase
 * keeps going over the remaining pages.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes a document in the persistent document cache and the Lucene index.
 */
public abstract class AbstractDocumentPhaseExecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger to use for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractDocumentPhaseExecution.class);

  // --- members --------------------------------------------------------------

  /**
   * The space admin console to use.
   */
  protected final SpaceAdminCenter spaceAdminCenter;

  /**
   * The persistent document service.
   */
  protected final ProjectdocDocumentService documentService;

  /**
   * Optional; when null, execute skips reindexing and only the subclass hook runs.
   */
  private final ConfluenceIndexer luceneIndexer;

  /**
   * Used inside the transaction to look the page up again by id.
   */
  protected final TxManagedService txManager;
  /**
   * Opens the transaction in which each page is processed; the callback's result is ignored.
   */
  protected final TransactionTemplate transactionTemplate;

  // ****************************** Initializer *******************************

  protected AbstractDocumentPhaseExecution(I18NBean i18n,
      PhaseExecutionReport report, ConfluencePageIterator pages,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceIndexer luceneIndexer, TxManagedService txManager,
      TransactionTemplate transactionTemplate)
  {
    // Every subclass reports under this same fixed phase-name key, passed together with the
    // I18NBean to the base class.
    super(i18n, "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.rewriteDatabase", report,
        pages);
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.luceneIndexer = luceneIndexer;
    this.txManager = txManager;
    this.transactionTemplate = transactionTemplate;
  }

  // ********************************* Methods *********************************

  // --- business -------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Fixed relative weight; inside a BatchPhaseExecution it is summed with its siblings, e.g. 100
    // plus a ClearCachesPhaseExecution's 2 gives 102.
    return 100;
  }

  /**
   * Refreshes the document in cache.
   *
   * @param page
   *          the document to refresh.
   */
  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    final long pageId = page.getId();
    try
    {
      transactionTemplate.execute(() ->
      {
        // Reloaded by id inside the transaction; in this method it only feeds the debug message,
        // while the document below is built from the page passed in.
        final Page cacheRefreshedPage = txManager.getPageNoTx(pageId);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Starting transaction to refresh page {} ...",
              PageUtils.toReferenceString(cacheRefreshedPage));
        }

        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);
        final ConversionContext conversionContext =
            confluenceDocument.createAdministrationContext();
        // A null result means the page is no projectdoc document; it is only logged at debug level
        // and not counted as a failure.
        final ProjectdocDocument document =
            processDocument(confluenceDocument, conversionContext);
        if (document == null)
        {
          if (LOG.isDebugEnabled())
          {
            final String notFoundMessage = String.format(
                "Cannot fetch document for page. Page %s is probably no projectdoc document.",
                PageUtils.toReferenceString(page));
            LOG.debug(notFoundMessage);
          }
        }
        else if (luceneIndexer != null)
        {
          // Runs inside the same transaction, and only for pages that yielded a document.
          luceneIndexer.reIndex(page);
        }
        return null;
      });
    }
    catch (final Exception e)
    {
      // Any exception from the transaction, including one from processDocument or the indexer,
      // ends work on this page only: it is logged, recorded as a failure in the report, and not
      // rethrown.
      final String message =
          "Exception caught when rewriting document persistent cache: "
              + e.getMessage();
      if (LOG.isErrorEnabled())
      {
        LOG.error(message, e);
      }
      this.report.fail(page, message);
    }
    finally
    {
      // Runs on success, null result and failure alike, so each call advances progress for its
      // page.
      increment(page);
    }
    // The same report instance is returned for every page, so failures accumulate across the
    // phase.
    return this.report;
  }

  /**
   * Processes the document for the page.
   *
   * @param confluenceDocument
   *          the document to process
   * @param conversionContext
   *          the context for the document
   * @return the processed document or {@code null} if the page is no document.
   */
  protected abstract ProjectdocDocument processDocument(
      ConfluenceDocument confluenceDocument,
      ConversionContext conversionContext);

}
