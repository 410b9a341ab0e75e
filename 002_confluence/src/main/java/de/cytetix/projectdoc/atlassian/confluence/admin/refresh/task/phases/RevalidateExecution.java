/*
 * Revalidate task provider that adds no behaviour of its own: it inherits createExecutions and the
 * empty default initExecutions from AbstractForwardExecution. Every call therefore yields a
 * one-element list holding a RewriteDocumentPhaseExecution. Instances come only from create.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

/**
 * Has no overrides, so the phase list is exactly the forward base's default.
 */
public class RevalidateExecution extends AbstractForwardExecution
{
  // ****************************** Initializer *******************************

  private RevalidateExecution(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final I18NBean i18n,
      final PhaseExecutionReport report, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    // All collaborators go to the base class, which stores them with no checks.
    super(spaceAdminCenter, documentService, luceneIndexer, i18n, report,
        txManager, transactionTemplate);
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  public static RevalidateExecution create(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final I18NBean i18n,
      final PhaseExecutionReport report, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    // Returns a new instance on each call.
    return new RevalidateExecution(spaceAdminCenter, documentService,
        luceneIndexer, i18n, report, txManager, transactionTemplate);
  }
}
