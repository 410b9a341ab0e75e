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
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import java.util.Collection;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Is responsible for updating the in-memory document cache and the Lucene index
 * for a document.
 */
public abstract class AbstractRefreshPagePhaseExecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger to use for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractRefreshPagePhaseExecution.class);

  // --- members --------------------------------------------------------------

  /**
   * The space admin console to use.
   */
  protected final SpaceAdminCenter spaceAdminCenter;

  /**
   * Transactional helper service.
   */
  protected final TxManagedService txManager;

  /**
   * Service that knows about decoration of new pages and updates in documents.
   */
  protected final ProjectdocDocumentService documentService;

  /**
   * The service to reindex a page.
   */
  protected final ConfluenceIndexer luceneIndexer;

  /**
   * Each replace or refresh of a single page runs in its own transaction from this template.
   */
  protected final TransactionTemplate transactionTemplate;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param i18n
   *          used to translate some labels in the UI.
   * @param report
   *          a report to collect all messages in that can be presented to
   *          users.
   * @param pages
   *          the iterable over all pages the current execution is processed
   *          with.
   * @param spaceAdminCenter
   *          used to perform actions in the space admin console.
   * @param documentService
   *          used to create a document instance from the page to operate on
   */
  protected AbstractRefreshPagePhaseExecution(I18NBean i18n,
      PhaseExecutionReport report, ConfluencePageIterator pages,
      SpaceAdminCenter spaceAdminCenter, TxManagedService txManager,
      ProjectdocDocumentService documentService,
      ConfluenceIndexer luceneIndexer, TransactionTemplate transactionTemplate)
  {
    // The phase name is a message key that the superclass receives with the i18n bean.
    super(i18n, "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.refreshDocumentCache", report,
        pages);
    this.spaceAdminCenter = spaceAdminCenter;
    this.txManager = txManager;
    this.documentService = documentService;
    this.luceneIndexer = luceneIndexer;
    this.transactionTemplate = transactionTemplate;
  }

  // ********************************* Methods *********************************

  // --- business -------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Progress weight is 100 without a Lucene indexer and 200 with one, because reindexing adds a
    // second pass of work.
    return 100 + (luceneIndexer != null ? 100 : 0);
  }

  /**
   * Runs outside any transaction and uses the page as given, without loading it again.
   */
  @Deprecated
  protected void replaceNoLookup(final Page page)
  {
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    final ConversionContext conversionContext =
        confluenceDocument.createAdministrationContext();
    documentService.replaceDocument(spaceAdminCenter, page, conversionContext);
  }

  /**
   * Replaces the cached document for the page in a new transaction; failures are logged and
   * rethrown to the caller.
   */
  protected void replace(final Page page)
  {
    // Runs before the transaction starts, so the log shows whether the caller already wraps this
    // call in a transaction.
    logTxStatusOnDebugFor(page);
    final long pageId = page.getId();
    try
    {
      // All work inside uses the page loaded again by id, not the instance passed in.
      transactionTemplate.execute(() ->
      {
        final Page cacheRefreshedPage = txManager.getPageNoTx(pageId);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Starting transaction to replace page '{}.{}' ({}) ...",
              cacheRefreshedPage.getSpaceKey(),
              cacheRefreshedPage.getDisplayTitle(), pageId);
        }

        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(cacheRefreshedPage);
        final ConversionContext conversionContext =
            createServiceContext(confluenceDocument);
        documentService.replaceDocument(spaceAdminCenter, cacheRefreshedPage,
            conversionContext);
        return null;
      });
    }
    catch (final RuntimeException e)
    {
      LOG.error("Caught exception while trying to run replace service on document "
          + page.getSpaceKey() + "." + page.getDisplayTitle() + " (" + pageId
          + ").", e);
      // The cause is logged separately; it may be null.
      LOG.error("Root cause for " + page.getSpaceKey() + "."
          + page.getDisplayTitle() + " (" + pageId + ").", e.getCause());
      // Rethrown after logging, so the caller decides whether one failed page stops the whole
      // phase.
      throw e;
    }
  }

  /**
   * Debug-only diagnostic. It never throws, because every runtime exception is caught and logged
   * at debug level.
   */
  private void logTxStatusOnDebugFor(final Page page)
  {
    if (LOG.isDebugEnabled())
    {
      try
      {
        final String message = String.format(
            "Tx status (%s) before replacing page '%s.%s' (%s): {}",
            transactionTemplate.getClass().getName(), page.getSpaceKey(),
            page.getDisplayTitle(), page.getId());
        // The {} placeholder is filled by the logger with the JSON dump of the current transaction
        // status.
        LOG.debug(message, ToStringBuilder.reflectionToString(
            TransactionAspectSupport.currentTransactionStatus(),
            ToStringStyle.JSON_STYLE));
      }
      catch (NoTransactionException e)
      {
        final String message = String.format(
            "No wrapping Tx (as expected) before replacing page '%s.%s' (%s).",
            page.getSpaceKey(), page.getDisplayTitle(), page.getId());
        LOG.debug(message);
      }
      catch (RuntimeException e)
      {
        final String message = String.format(
            "Exception while checking existence of Tx before replacing page '%s.%s' (%s): %s",
            page.getSpaceKey(), page.getDisplayTitle(), page.getId(),
            e.getMessage());
        LOG.debug(message, e);
      }
    }
  }

  /**
   * Same transactional pattern as replace, but first makes sure the space admin console exists and
   * then delegates to the overridable processDocument.
   */
  protected void refresh(Page page)
  {
    final long pageId = page.getId();
    try
    {
      transactionTemplate.execute(() ->
      {
        Page cacheRefreshedPage = txManager.getPageNoTx(pageId);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Starting transaction to refresh page '{}.{}' ({}) ...",
              cacheRefreshedPage.getSpaceKey(),
              cacheRefreshedPage.getDisplayTitle(), pageId);
        }

        ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(cacheRefreshedPage);
        final ConversionContext conversionContext =
            createServiceContext(confluenceDocument);

        // Must run before processDocument, which uses spaceAdminCenter for this space.
        spaceAdminCenter.ensureConsoleFor(conversionContext,
            cacheRefreshedPage.getSpaceKey());

        // The returned document is ignored here; a null result is not treated as an error.
        processDocument(confluenceDocument, conversionContext);
        return null;
      });
    }
    catch (final RuntimeException e)
    {
      LOG.error("Caught exception while trying to run refresh service on document "
          + page.getSpaceKey() + "." + page.getDisplayTitle() + " (" + pageId
          + ").", e);
      LOG.error("Root cause for " + page.getSpaceKey() + "."
          + page.getDisplayTitle() + " (" + pageId + ").", e.getCause());
      // Rethrown after logging; refresh(Collection) therefore stops at the first failing page.
      throw e;
    }
  }

  /**
   * Default processing replaces the stored document; subclasses override this to change what
   * refresh does.
   */
  protected ProjectdocDocument processDocument(
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
  {
    return documentService.replaceDocument(spaceAdminCenter,
        confluenceDocument.getPage(), conversionContext);
  }

  /**
   * Adds the documents for the collection of pages to the cache.
   *
   * @param pages
   *          the pages to add to the document cache.
   */
  protected void refresh(final Collection<Page> pages)
  {
    // Each page gets its own transaction; pages before a failing one stay committed.
    for (final Page page : pages)
    {
      refresh(page);
    }
  }

  /**
   * Reindexes the documents for the collection of pages in the Lucene index.
   *
   * @param pages
   *          the pages to reindex.
   * @return {@code true} if a Lucene index is present, {@code false}
   *         otherwise.
   */
  protected boolean reindex(final Collection<Page> pages)
  {
    // Return value reports only whether an indexer exists, not whether every page was reindexed;
    // failures for single pages go to the report.
    for (Page page : pages)
    {
      reindex(page);
    }
    return luceneIndexer != null;
  }

  /**
   * Reindexes the document in the Lucene index.
   *
   * @param page
   *          the page to reindex.
   * @return {@code true} if there is a Lucene index that has been updated,
   *         {@code false} if no Lucene index is present or reindexing failed.
   */
  protected boolean reindex(final Page page)
  {
    if (luceneIndexer != null)
    {
      try
      {
        // Failures are recorded in the report per page and not rethrown, so the loop in
        // reindex(Collection) continues.
        luceneIndexer.reIndex(page);
        return true;
      }
      catch (final Exception e)
      {
        final String message =
            "Exception caught when reindexing document in Lucene: "
                + e.getMessage();
        this.report.fail(page, message);
        return false;
      }
    }
    return false;
  }

  /**
   * Hook for subclasses to supply a different conversion context; by default it is the
   * administration context.
   */
  protected ConversionContext createServiceContext(
      ConfluenceDocument confluenceDocument)
  {
    return confluenceDocument.createAdministrationContext();
  }
}
