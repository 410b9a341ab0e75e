/*
 * Refresh task provider: builds a one-phase list whose page phase is chosen by a system property.
 * It overrides the forward base's createExecutions completely, so the base's fixed rewrite step is
 * not appended a second time. Instead, rewriting is only the fallback. It keeps initExecutions as
 * the starting list, so a subclass overriding that hook still gets its phases ahead of the
 * selected one. The propagation service is held here because only the two propagate variants use
 * it.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.PropagateUpdatePhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.PropagateUpdateTwoWaysPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RewriteDocumentPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.SystemResource;

import java.util.List;

public class RefreshExecution extends AbstractForwardExecution
{
  /**
   * System property key built by SystemResource.createSystemPropertyName and read on every
   * createExecutions call.
   */
  private static final String REBUILDER_REFRESH_EXECUTION =
      SystemResource.createSystemPropertyName("rebuilder.refresh-execution");

  /**
   * Names the value that selects rewriting. An unset or unmatched value leads to the same branch.
   */
  private static final String REBUILDER_REFRESH_EXECUTION_REWRITE =
      "rewrite";

  /**
   * Compared exactly and case-sensitively against the property value.
   */
  private static final String REBUILDER_REFRESH_EXECUTION_PROPAGATE =
      "propagate";

  private static final String REBUILDER_REFRESH_EXECUTION_PROPAGATE2 =
      "propagate2";

  // ********************************* Fields *********************************

  private final UpdateDocumentPropagationService updateDocumentPropagationService;

  // ****************************** Initializer *******************************

  protected RefreshExecution(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final I18NBean i18n,
      final PhaseExecutionReport report, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate,
      final UpdateDocumentPropagationService updateDocumentPropagationService)
  {
    // Base class fields receive the shared collaborators; the propagation service stays in this
    // class.
    super(spaceAdminCenter, documentService, luceneIndexer, i18n, report,
        txManager, transactionTemplate);

    // Not checked for null. Only the propagate and propagate2 branches pass it on.
    this.updateDocumentPropagationService = updateDocumentPropagationService;
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  public static RefreshExecution create(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final I18NBean i18n,
      final PhaseExecutionReport report, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate,
      final UpdateDocumentPropagationService updateDocumentPropagationService)
  {
    // Protected constructor, but outside subclasses this factory is how instances are made; each
    // call returns a new one.
    return new RefreshExecution(spaceAdminCenter, documentService,
        luceneIndexer, i18n, report, txManager, transactionTemplate,
        updateDocumentPropagationService);
  }

  @Override
  public List<PhaseExecution> createExecutions(
      final ConfluencePageIterator pages, final int pagesCount)
  {
    // With the default hook this starts empty, so the final list has exactly one phase.
    final List<PhaseExecution> executions = initExecutions(pages,
        pagesCount);

    // Null when unset. The constants are the equals receivers, so null is handled without an
    // exception.
    final String selected = System.getProperty(REBUILDER_REFRESH_EXECUTION);
    if (REBUILDER_REFRESH_EXECUTION_PROPAGATE.equals(selected))
    {
      // Argument order differs from the two-ways variant below: the propagation service precedes
      // txManager here but comes last there.
      executions
          .add(new PropagateUpdatePhaseExecution(i18n, report, pages,
              spaceAdminCenter, documentService, luceneIndexer,
              updateDocumentPropagationService, txManager, transactionTemplate));
    }
    else if (REBUILDER_REFRESH_EXECUTION_PROPAGATE2.equals(selected))
    {
      executions.add(new PropagateUpdateTwoWaysPhaseExecution(i18n, report,
          pages, spaceAdminCenter, documentService, luceneIndexer, txManager,
          transactionTemplate, updateDocumentPropagationService));
    }
    else
    {
      // Fallback for unset, "rewrite" or any other value. For example, "PROPAGATE" in capitals
      // also lands here, giving [RewriteDocument].
      executions
          .add(new RewriteDocumentPhaseExecution(i18n, report, pages,
              spaceAdminCenter, documentService, luceneIndexer, txManager,
              transactionTemplate));
    }

    // A new list each call, owned by the caller.
    return executions;
  }
}
