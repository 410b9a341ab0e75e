/*
 * Plugs the update-propagation service into the per-page document phase. The inherited execute
 * opens the transaction and calls processDocument, which here hands the page's document and
 * administration context to synchronousUpdate. A non-null result triggers reindexing; a null
 * result is only logged.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.UpdateDocumentPropagationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

/**
 * Update documents by propagation only.
 */
public class PropagateUpdatePhaseExecution
    extends AbstractDocumentPhaseExecution
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final UpdateDocumentPropagationService updateDocumentPropagationService;

  // ****************************** Initializer *******************************

  public PropagateUpdatePhaseExecution(I18NBean i18n,
      PhaseExecutionReport report, ConfluencePageIterator pages,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceIndexer luceneIndexer,
      UpdateDocumentPropagationService updateDocumentPropagationService,
      TxManagedService txManager, TransactionTemplate transactionTemplate)
  {
    // This constructor takes the propagation service before the transaction helpers, unlike the
    // base order; the service is kept here and not passed up.
    super(i18n, report, pages, spaceAdminCenter, documentService, luceneIndexer,
        txManager, transactionTemplate);
    // Read only by processDocument, once per page.
    this.updateDocumentPropagationService = updateDocumentPropagationService;
  }

  // ********************************* Methods *********************************

  // --- business -------------------------------------------------------------

  @Override
  protected ProjectdocDocument processDocument(final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
  {
    // Called inside the transaction the base class opened. The returned document decides whether
    // execute reindexes the page, and any exception thrown here is caught by execute and recorded
    // as a failure for this page.
    return updateDocumentPropagationService.synchronousUpdate(confluenceDocument, conversionContext);
  }
}
