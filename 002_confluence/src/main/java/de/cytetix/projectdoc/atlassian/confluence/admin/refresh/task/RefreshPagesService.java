/*
 * Refreshes one page hierarchy directly within the call to execute instead of as a long-running
 * task. The execute method builds a localized I18NBean for the user, a new ProgressMeter and a new
 * Phases pipeline wired with the injected collaborators. It then runs that pipeline over an
 * iterator of the pages below the root page. The resulting PhaseExecutionReport is only logged, as
 * a warning on failure and at debug level on success, so callers get neither a return value nor an
 * exception for a failed refresh.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageHierarchyBreadthFirstIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.UpdateDocumentPropagationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the documents of a page hierarchy, starting at a given root page.
 *
 */
public class RefreshPagesService
{
  /**
   * Receives the execution report of every refresh, so it is the only place where a failure
   * becomes visible.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(RefreshPagesService.class);

  /**
   * Used here only to create the I18NBean for each execution.
   */
  private final ProjectdocUser user;

  /**
   * This and the following fields are held only so that they can be forwarded into each new Phases
   * instance.
   */
  private final TxManagedService txManager;

  private final ConfluenceIndexer luceneIndexer;

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  private final ProjectdocPageFragmentsService pageFragmentsService;

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final NameRefService nameRefService;

  private final DocumentReindexUpdater documentReindexUpdater;

  private final UpdateDocumentPropagationService updateDocumentPropagationService;

  private final TransactionTemplate transactionTemplate;

  // --- construction ---------------------------------------------------------

  public RefreshPagesService(ProjectdocUser user, TxManagedService txManager,
      ConfluenceIndexer luceneIndexer,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ProjectdocPageFragmentsService pageFragmentsService,
      ProjectdocDocumentConfluenceCache confluenceCache,
      NameRefService nameRefService,
      DocumentReindexUpdater documentReindexUpdater,
      UpdateDocumentPropagationService updateDocumentPropagationService,
      TransactionTemplate transactionTemplate)
  {
    this.user = user;
    this.txManager = txManager;
    this.luceneIndexer = luceneIndexer;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.pageFragmentsService = pageFragmentsService;
    this.confluenceCache = confluenceCache;
    this.nameRefService = nameRefService;
    this.documentReindexUpdater = documentReindexUpdater;
    this.updateDocumentPropagationService = updateDocumentPropagationService;
    this.transactionTemplate = transactionTemplate;
  }

  // --- business -------------------------------------------------------------

  /**
   * Processes the page hierarchy below the given root page.
   *
   * @param config the configuration of the refresh.
   * @param rootPage the root page from which the page hierarchy starts to be
   *          processed.
   */
  public void execute(RefreshSpacesConfig config, Page rootPage)
  {
    // Each call gets new messages localized for the user.
    I18NBean i18n = user.createI18n();
    // A new meter for each call; it is passed into Phases and never exposed, so progress cannot be
    // watched from outside.
    ProgressMeter progress = new ProgressMeter();

    // The config passed in decides how the phases process the documents; the pipeline is rebuilt
    // for every call.
    Phases phases =
        new Phases(config, i18n, progress, luceneIndexer, spaceAdminCenter,
            documentService, pageFragmentsService,
            confluenceCache, nameRefService, txManager, documentReindexUpdater,
            updateDocumentPropagationService, transactionTemplate);
    // The pages come from an iterator created from the given root page, so only that page's
    // hierarchy is processed.
    final ConfluencePageIterator pages =
        PageHierarchyBreadthFirstIterator.create(rootPage);
    final PhaseExecutionReport report = phases.execute(pages);

    // A failed report is logged and then dropped; the method still returns normally.
    if (!report.isSuccess())
    {
      // The guard skips building the reference string when warnings are disabled.
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Failed to update pages with root page {}:\n{}",
            PageUtils.toReferenceString(rootPage), report);
      }
    }
    else if (LOG.isDebugEnabled())
    {
      // Logs success at debug level only, so a successful run is silent under default settings.
      LOG.debug("Refresh of root page {} completed successfully:\n{}",
          PageUtils.toReferenceString(rootPage), report);
    }
  }
}
