package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

/**
 * Removes the storage document entity from the document store.
 */
public class RemoveFromDocumentsCachePhaseExecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  /**
   * If set to <code>true</code> no re-write requests will be set.
   */
  private final boolean forceNoRewrite;

  /**
   * Access to space configuration.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * The document service.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Carries out the invalidation; the other fields are only passed through to it.
   */
  private final ProjectdocDocumentManagementService documentManagementService;

  // ****************************** Initializer *******************************

  /**
   * Creates a new {@link RemoveFromDocumentsCachePhaseExecution} to remove
   * documents from the document store.
   *
   * @param forceNoRewrite
   *          if set to <code>true</code>, no re-write request will be set.
   * @param spaceAdminCenter
   *          The configuration store of Project-Documentator in Confluence.
   * @param documentService
   *          The Document Service.
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param documentManagementService
   *          used to trigger re-writes and removal of projectdoc documents.
   */
  public RemoveFromDocumentsCachePhaseExecution(final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final I18NBean i18n,
      final PhaseExecutionReport report,
      final ProjectdocDocumentManagementService documentManagementService)
  {
    // Passing no page iterator leaves it to the superclass to decide which pages are processed.
    this(forceNoRewrite, spaceAdminCenter, documentService, i18n, report, null,
        documentManagementService);
  }

  /**
   * Creates a new {@link RemoveFromDocumentsCachePhaseExecution} to remove
   * documents from the document store.
   *
   * @param forceNoRewrite
   *          if set to <code>true</code>, no re-write request will be set.
   * @param spaceAdminCenter
   *          The configuration store of Project-Documentator in Confluence.
   * @param documentService
   *          The Document Service.
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param documentManagementService
   *          used to trigger re-writes and removal of projectdoc documents.
   */
  public RemoveFromDocumentsCachePhaseExecution(final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final I18NBean i18n,
      final ConfluencePageIterator pages,
      final ProjectdocDocumentManagementService documentManagementService)
  {
    this(forceNoRewrite, spaceAdminCenter, documentService, i18n, null, pages,
        documentManagementService);
  }

  /**
   * Creates a new {@link RemoveFromDocumentsCachePhaseExecution} to remove
   * documents from the document store.
   *
   * @param forceNoRewrite
   *          if set to <code>true</code>, no re-write request will be set.
   * @param spaceAdminCenter
   *          The configuration store of Project-Documentator in Confluence.
   * @param documentService
   *          The Document Service.
   * @param i18n
   *          a bean to deliver i18n texts characterizing the task if supposed
   *          to.
   * @param report
   *          the report to report to.
   * @param pages
   *          the page iterator with the pages to process.
   * @param documentManagementService
   *          used to trigger re-writes and removal of projectdoc documents.
   */
  public RemoveFromDocumentsCachePhaseExecution(final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final I18NBean i18n,
      final PhaseExecutionReport report, final ConfluencePageIterator pages,
      final ProjectdocDocumentManagementService documentManagementService)
  {
    super(i18n,
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.removeDocuments",
        report, pages);
    this.forceNoRewrite = forceNoRewrite;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.documentManagementService = documentManagementService;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public int getWeight()
  {
    // Weight of one page in this phase; increment(page) counts a single page of progress.
    return 10;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // There is no catch here, so an exception reaches the caller after progress is counted and no
    // failure is written to the report.
    try
    {
      // Invalidation works on the page ID only; forceNoRewrite decides whether a re-write request
      // is set for the document.
      documentManagementService.invalidateDocument(forceNoRewrite,
          spaceAdminCenter, documentService, page.getId());
    }
    finally
    {
      increment(page);
    }

    return report;
  }
}
