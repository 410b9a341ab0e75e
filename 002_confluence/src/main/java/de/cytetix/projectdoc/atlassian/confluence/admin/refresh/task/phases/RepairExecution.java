/*
 * Repair task provider: always returns the same four rebuild phases in a fixed order for the given
 * pages. First come document entities, then name references, then document references, and finally
 * the entities updater that uses DocumentReindexUpdater. No system property or flag changes the
 * list. The same pages iterator and report are passed to all four phases. Only the last one gets
 * the reindex updater, not spaceAdminCenter or documentService.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RebuildDocumentEntitiesPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RebuildDocumentEntitiesUpdaterPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RebuildDocumentReferencesPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RebuildNameReferencesPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentReindexUpdater;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.ExecutionsProvider;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ExecutionsProvider directly rather than extending either abstract base, because it
 * needs neither an indexer nor transaction collaborators.
 */
public class RepairExecution implements ExecutionsProvider
{
  // ********************************* Fields *********************************

  private final SpaceAdminCenter spaceAdminCenter;
  /**
   * Shared by the first three phases; the last phase does not receive it.
   */
  private final ProjectdocDocumentService documentService;
  private final DocumentReindexUpdater documentReindexUpdater;
  private final I18NBean i18n;
  private final PhaseExecutionReport report;

  // ****************************** Initializer *******************************

  private RepairExecution(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final DocumentReindexUpdater documentReindexUpdater, final I18NBean i18n,
      final PhaseExecutionReport report)
  {
    // Stores references as given, with no null checks.
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.documentReindexUpdater = documentReindexUpdater;
    this.i18n = i18n;
    this.report = report;
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  public static RepairExecution create(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final DocumentReindexUpdater documentReindexUpdater, final I18NBean i18n,
      final PhaseExecutionReport report)
  {
    // Only way to construct an instance, since the constructor is private; each call returns a new
    // object.
    return new RepairExecution(spaceAdminCenter, documentService,
        documentReindexUpdater, i18n, report);
  }

  @Override
  public List<PhaseExecution> createExecutions(
      final ConfluencePageIterator pages, final int pagesCount)
  {
    // A new list per call. ArrayList grows as needed to hold all four phases.
    final List<PhaseExecution> executions = new ArrayList<PhaseExecution>(1);

    // Phases are added in this order, so the returned list always reads entities, name references,
    // document references, updater. pagesCount is not passed to any of them.
    executions
        .add(new RebuildDocumentEntitiesPhaseExecution(i18n, report, pages,
            spaceAdminCenter, documentService));
    executions
        .add(new RebuildNameReferencesPhaseExecution(i18n, report, pages,
            spaceAdminCenter, documentService));
    executions
        .add(new RebuildDocumentReferencesPhaseExecution(i18n, report, pages,
            spaceAdminCenter, documentService));
    // Added last, after the three rebuild phases. It uses documentReindexUpdater instead of the
    // space and document services.
    executions.add(new RebuildDocumentEntitiesUpdaterPhaseExecution(i18n,
        report, pages, documentReindexUpdater));

    // Always returns four elements.
    return executions;
  }
}
