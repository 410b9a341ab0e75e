/*
 * Swaps the document step of RefreshPageTwoWaysInMemoryLongPhaseExecution for the
 * update-propagation service. All other inherited behaviour is kept, while every call the
 * inherited code makes to processDocument now runs synchronousUpdate with the page's document and
 * conversion context. PropagateUpdatePhaseExecution makes the same call but extends the per-page
 * document phase instead.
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
 * Updates documents by the services caching methods and propagating the update.
 */
public class PropagateUpdateTwoWaysPhaseExecution
    extends RefreshPageTwoWaysInMemoryLongPhaseExecution
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final UpdateDocumentPropagationService updateDocumentPropagationService;

  // ****************************** Initializer *******************************

  public PropagateUpdateTwoWaysPhaseExecution(I18NBean i18n,
      PhaseExecutionReport report, ConfluencePageIterator pages,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ConfluenceIndexer luceneIndexer, TxManagedService txManager,
      TransactionTemplate transactionTemplate,
      UpdateDocumentPropagationService updateDocumentPropagationService)
  {
    // The propagation service comes last in this constructor's parameters and is held here; all
    // other arguments go to the parent unchanged.
    super(i18n, report, pages, spaceAdminCenter, documentService, luceneIndexer,
        txManager, transactionTemplate);
    // Read only by processDocument.
    this.updateDocumentPropagationService = updateDocumentPropagationService;
  }

  // ********************************* Methods *********************************

  // --- business -------------------------------------------------------------

  @Override
  protected ProjectdocDocument processDocument(
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
  {
    // Returns the service's result unchanged to whichever inherited code called the hook. The
    // service runs synchronously, within whatever transaction that caller has open.
    return updateDocumentPropagationService.synchronousUpdate(confluenceDocument, conversionContext);
  }
}
