/*
 * Rebuild task provider: every run clears the caches before the page-processing phase.
 * Construction goes only through the static create factory, which forwards all collaborators to
 * AbstractRebuildExecution. createExecutions fixes clearCaches to true, so the result always has
 * two phases. The second is chosen by the rebuilder.rebuild-execution system property in the base
 * class, for example [ClearCaches, PropagateUpdate] when it is "propagate". Otherwise it matches
 * RepopulateExecution, which passes false.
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
 * Final with a private constructor, so create is the only way to obtain an instance.
 */
public final class RebuildExecution extends AbstractRebuildExecution
{
  // ****************************** Initializer *******************************

  private RebuildExecution(final SpaceAdminCenter spaceAdminCenter,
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
    // Argument order must match AbstractRebuildExecution's constructor. Several parameters share a
    // type, so a swap would still compile.
    super(spaceAdminCenter, documentService, luceneIndexer, pageFragmentsService,
        confluenceCache, nameRefService, updateDocumentPropagationService,
        txManager, transactionTemplate, i18n, report);
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  public static RebuildExecution create(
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
    // Returns a new instance on every call; nothing is cached or shared between calls.
    return new RebuildExecution(spaceAdminCenter, documentService,
        luceneIndexer, pageFragmentsService, confluenceCache, nameRefService,
        updateDocumentPropagationService, txManager, transactionTemplate, i18n,
        report);
  }

  /**
   * Implements the ExecutionsProvider entry point by delegating to the protected three-argument
   * variant in the base class.
   */
  @Override
  public List<PhaseExecution> createExecutions(
      final ConfluencePageIterator pages, final int pagesCount)
  {
    // True puts ClearCachesPhaseExecution first. The list size is therefore always two, whatever
    // the property selects.
    return super.createExecutions(pages, pagesCount, /* clearCaches= */true);
  }
}
