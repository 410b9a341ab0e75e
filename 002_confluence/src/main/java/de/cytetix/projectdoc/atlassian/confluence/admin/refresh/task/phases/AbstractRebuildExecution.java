/*
 * Builds the phase list shared by the rebuild and repopulate tasks: an optional cache-clearing
 * phase, then one page-processing phase picked by a system property. Subclasses cannot reach the
 * private collaborators directly. They only choose, through the protected createExecutions,
 * whether caches are cleared. The property is read anew on every call, so changing it affects the
 * next task without a restart. The pages iterator and report are shared by every phase in the
 * returned list.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.ClearCachesPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.PropagateUpdatePhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.PropagateUpdateTwoWaysPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RefreshPageTwoWaysInMemoryLongPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.ExecutionsProvider;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.SystemResource;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRebuildExecution implements ExecutionsProvider
{
  /**
   * System property key built by SystemResource.createSystemPropertyName. Its value selects the
   * page-processing phase.
   */
  private static final String REBUILDER_REBUILD_EXECUTION =
      SystemResource.createSystemPropertyName("rebuilder.rebuild-execution");

  /**
   * The property value must equal this string exactly, case included, to pick
   * PropagateUpdatePhaseExecution.
   */
  private static final String REBUILDER_REBUILD_EXECUTION_PROPAGATE =
      "propagate";

  /**
   * An exact, case-sensitive match picks PropagateUpdateTwoWaysPhaseExecution instead.
   */
  private static final String REBUILDER_REBUILD_EXECUTION_PROPAGATE2 =
      "propagate2";

  // ********************************* Fields *********************************

  private final SpaceAdminCenter spaceAdminCenter;
  /**
   * Private, so subclasses only get them into phases through createExecutions. Some of them, such
   * as pageFragmentsService, confluenceCache and nameRefService, go only to the cache-clearing
   * phase.
   */
  private final ProjectdocDocumentService documentService;
  private final ConfluenceIndexer luceneIndexer;
  private final ProjectdocPageFragmentsService pageFragmentsService;
  private final ProjectdocDocumentConfluenceCache confluenceCache;
  private final NameRefService nameRefService;
  private final UpdateDocumentPropagationService updateDocumentPropagationService;
  private final TxManagedService txManager;
  private final TransactionTemplate transactionTemplate;
  private final I18NBean i18n;
  private final PhaseExecutionReport report;

  // ****************************** Initializer *******************************

  protected AbstractRebuildExecution(final SpaceAdminCenter spaceAdminCenter,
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
    // Stores each reference as given, with no null checks.
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.luceneIndexer = luceneIndexer;
    this.pageFragmentsService = pageFragmentsService;
    this.confluenceCache = confluenceCache;
    this.nameRefService = nameRefService;
    this.updateDocumentPropagationService = updateDocumentPropagationService;
    this.txManager = txManager;
    this.transactionTemplate = transactionTemplate;
    this.i18n = i18n;
    this.report = report;
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  protected List<PhaseExecution> createExecutions(
      final ConfluencePageIterator pages, final int pagesCount,
      final boolean clearCaches)
  {
    // The capacity equals the final size: two with cache clearing, one without.
    final List<PhaseExecution> executions =
        new ArrayList<PhaseExecution>(clearCaches ? 2 : 1);

    // When requested, cache clearing is added first, so it precedes the page-processing phase in
    // the list. This is the only phase here that receives pagesCount.
    if (clearCaches)
    {
      executions.add(new ClearCachesPhaseExecution(i18n, report, pages,
          pagesCount, pageFragmentsService, documentService, confluenceCache,
          nameRefService));
    }

    // Unset gives null; null.equals is never called because the constants are the receivers, so
    // null falls through to the default branch.
    final String selected = System.getProperty(REBUILDER_REBUILD_EXECUTION);
    if (REBUILDER_REBUILD_EXECUTION_PROPAGATE.equals(selected))
    {
      // The plain propagate variant gets updateDocumentPropagationService before the transaction
      // collaborators. The two-ways variant below takes it last.
      executions
          .add(new PropagateUpdatePhaseExecution(i18n, report, pages,
              spaceAdminCenter, documentService, luceneIndexer,
              updateDocumentPropagationService, txManager, transactionTemplate));
    }
    else if (REBUILDER_REBUILD_EXECUTION_PROPAGATE2.equals(selected))
    {
      executions.add(new PropagateUpdateTwoWaysPhaseExecution(i18n, report,
          pages, spaceAdminCenter, documentService, luceneIndexer, txManager,
          transactionTemplate, updateDocumentPropagationService));
    }
    else
    {
      // Default for an unset value or any unmatched value, for example "Propagate" with a capital
      // letter. With clearCaches true and the property unset, the result is [ClearCaches,
      // RefreshPageTwoWaysInMemoryLong]. With "propagate2" and clearCaches false, it is
      // [PropagateUpdateTwoWays].
      executions.add(new RefreshPageTwoWaysInMemoryLongPhaseExecution(i18n,
          report, pages, spaceAdminCenter, documentService, luceneIndexer,
          txManager, transactionTemplate));
    }

    // A new list on each call, so callers may modify it without affecting later calls.
    return executions;
  }
}
