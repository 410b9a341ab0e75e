package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

/**
 * Process documents and returns a conversion report on how the rendering
 * proceeded.
 */
public class ReplaceDocumentPhaseExecution
    extends AbstractDocumentPhaseExecution
{
  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link ReplaceDocumentPhaseExecution} to process documents.
   *
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param spaceAdminCenter
   *          access to space data.
   * @param documentService
   *          the service to hand the document store.
   * @param luceneIndexer
   *          used for Lucene indexing of the confluence page object.
   */
  public ReplaceDocumentPhaseExecution(final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    super(i18n, report, pages, spaceAdminCenter, documentService,
        luceneIndexer, txManager, transactionTemplate);
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProjectdocDocument processDocument(
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
  {
    // Stores the page as a new document in place of the one it had; unlike the rewrite phase,
    // document references are not processed here.
    return documentService.replaceDocument(spaceAdminCenter,
        confluenceDocument.getPage(), conversionContext);
  }
}
