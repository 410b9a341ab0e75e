/*
 * Repopulate task provider: the same phase selection as RebuildExecution, but without cache
 * clearing. createExecutions passes clearCaches as false to AbstractRebuildExecution, so the list
 * holds exactly one phase. That phase is picked by the rebuilder.rebuild-execution system
 * property. For example, unset gives [RefreshPageTwoWaysInMemoryLong] and "propagate" gives
 * [PropagateUpdate]. Instances come only from the static create factory.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;

import java.util.List;

/**
 * Final with a private constructor; create is the only entry point.
 */
public final class RepopulateExecution extends AbstractRebuildExecution
{
  // ****************************** Initializer *******************************

  private RepopulateExecution(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final ProjectdocPageFragmentsService pageFragmentsService,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final NameRefService nameRefService,
      final UpdateDocumentPropagationService updateDocumentPropagationService,
      final TxManagedService txManager,
      final TransactionTemplate transactionTemplate, final I18NBean i18n,
      final PhaseExecutionReport report)
  {
    // Argument order must match the base constructor exactly. Several parameters share types, so a
    // swapped pair would still compile.
    super(spaceAdminCenter, documentService, luceneIndexer, pageFragmentsService,
        confluenceCache, nameRefService, updateDocumentPropagationService,
        txManager, transactionTemplate, i18n, report);
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  public static RepopulateExecution create(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer,
      final ProjectdocPageFragmentsService pageFragmentsService,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final NameRefService nameRefService,
      final UpdateDocumentPropagationService updateDocumentPropagationService,
      final TxManagedService txManager,
      final TransactionTemplate transactionTemplate, final I18NBean i18n,
      final PhaseExecutionReport report)
  {
    // A new instance each call, with every collaborator forwarded unchanged.
    return new RepopulateExecution(spaceAdminCenter, documentService,
        luceneIndexer, pageFragmentsService, confluenceCache, nameRefService,
        updateDocumentPropagationService, txManager, transactionTemplate, i18n,
        report);
  }

  /**
   * Fulfils ExecutionsProvider by delegating to the base class's three-argument method.
   */
  @Override
  public List<PhaseExecution> createExecutions(
      final ConfluencePageIterator pages, final int pagesCount)
  {
    // False skips ClearCachesPhaseExecution, and pagesCount then reaches no phase. The list always
    // has one element.
    return super.createExecutions(pages, pagesCount, /* clearCaches= */false);
  }
}
