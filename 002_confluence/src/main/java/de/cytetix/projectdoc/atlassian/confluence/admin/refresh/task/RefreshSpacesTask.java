/*
 * Runs a long-running Confluence task that feeds the pages of the configured spaces through a
 * Phases pipeline, reporting status and percentage through the inherited progress object.
 * runInternal first prepares per-thread state: a current user if none is set, request caches and
 * the task context. It then builds the page source, executes the phases, and releases that state
 * in its finally block on success and on failure. createPageIterator picks the page source by
 * processing mode: either an iterator over the projectdoc document table or a breadth-first walk
 * of the page hierarchy. One space iterator is shared by the page source and the preprocessing
 * wrapper.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AbstractAoConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoInvalidatedConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoSpaced5InMemoryConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoSpacedUpgrade4To5InMemoryConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageHierarchyBreadthFirstIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PreprocessingConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.SpacePropertiesRootPagesIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptedSpacePageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AccessPrivilegePageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.CompoundPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.ProjectdocDocumentPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.RefreshModePageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.DelegateSpaceOrganizer;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.UpdateDocumentPropagationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.ProjectdocLongRunningTaskContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ConfluenceAbstractLongRunningTask} that processes the projectdoc
 * documents of the selected spaces or site-wide.
 */
public class RefreshSpacesTask extends ConfluenceAbstractLongRunningTask {
  /**
   * The logger for this class.
   */
  private final static Logger LOG =
      LoggerFactory.getLogger(RefreshSpacesTask.class);

  /**
   * Used for logging.
   */
  private static final String PROCESS_NAME = "Refresh Spaces";

  // ********************************* Fields *********************************

  private final ProjectdocUser user;

  /**
   * Supplies the mode, space keys, task name, subject, verb and the admin-check flag read by
   * getName, runInternal and createPageIterator.
   */
  private final RefreshSpacesConfig config;

  /**
   * Transaction-wrapped page, space and Active Objects access, shared by the phases, the space
   * iterator and every page iterator built here.
   */
  private final TxManagedService txManager;
  private final ConfluenceIndexer luceneIndexer;
  private final SettingsManager settingsManager;
  private final RequestCacheProvider requestCacheProvider;
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDocumentService documentService;
  private final ProjectdocDocumentManagementService documentManagementService;
  private final ProjectdocPageHelper projectdocPageHelper;
  private final ProjectdocPageFragmentsService pageFragmentsService;
  private final ProjectdocDocumentConfluenceCache confluenceCache;
  private final NameRefService nameRefService;
  private final DocumentReindexUpdater documentReindexUpdater;
  private final UpdateDocumentPropagationService updateDocumentPropagationService;

  /**
   * Used only to create the space iterator in runInternal.
   */
  private final DelegateSpaceOrganizer delegateSpaceOrganizer;
  /**
   * Handed to each Active Objects backed page iterator that createPageIterator builds.
   */
  private final TransactionalExecutorFactory transactionalExecutorFactory;
  private final TransactionTemplate transactionTemplate;

  // ********************************* Methods ********************************

  public RefreshSpacesTask(final ProjectdocUser user,
      final RefreshSpacesConfig config, final TxManagedService txManager,
      final ConfluenceIndexer luceneIndexer,
      final SettingsManager settingsManager,
      final RequestCacheProvider requestCacheProvider,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocumentManagementService documentManagementService,
      final ProjectdocPageHelper projectdocPageHelper,
      final ProjectdocPageFragmentsService pageFragmentsService,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final NameRefService nameRefService,
      final DocumentReindexUpdater documentReindexUpdater,
      final UpdateDocumentPropagationService updateDocumentPropagationService,
      final DelegateSpaceOrganizer delegateSpaceOrganizer,
      final TransactionalExecutorFactory transactionalExecutorFactory,
      final TransactionTemplate transactionTemplate) {
    this.user = user;
    this.config = config;
    this.txManager = txManager;
    this.luceneIndexer = luceneIndexer;
    this.settingsManager = settingsManager;
    this.requestCacheProvider = requestCacheProvider;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.documentManagementService = documentManagementService;
    this.projectdocPageHelper = projectdocPageHelper;
    this.pageFragmentsService = pageFragmentsService;
    this.confluenceCache = confluenceCache;
    this.nameRefService = nameRefService;
    this.documentReindexUpdater = documentReindexUpdater;
    this.updateDocumentPropagationService = updateDocumentPropagationService;

    this.delegateSpaceOrganizer = delegateSpaceOrganizer;
    this.transactionalExecutorFactory = transactionalExecutorFactory;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Builds the task label that is also used in the completion and failure log lines. REVALIDATE
   * ignores the space keys; otherwise an empty key list gives the "all spaces" form. For example,
   * task "T1" with keys [A, B] yields "[T1] <verb> projectdoc documents on spaces: [A, B]
   * (<subject>)", where the verb comes from calcVerb.
   */
  @Override
  public String getName() {
    final String taskId = config.getTaskName();
    if (DocumentProcessingMode.REVALIDATE == config.getMode()) {
      return '[' + taskId + "] Revalidate all invalid projectdoc documents ("
          + config.getTaskSubject() + ")";
    } else {
      final String verb = config.calcVerb();
      final List<String> spaceKeys = config.getSpaceKeys();
      if (!spaceKeys.isEmpty()) {
        return '[' + taskId + "] " + verb + " projectdoc documents on spaces: "
            + spaceKeys + "  (" + config.getTaskSubject() + ")";
      } else {
        return '[' + taskId + "] " + verb
            + " projectdoc documents on all spaces. (" + config.getTaskSubject()
            + ")";
      }
    }
  }

  // ****************************** Business Methods ***************************

  @Override
  @SuppressWarnings("squid:S3776")
  protected void runInternal() {
    // Must run before any page or service access so code reading the current user finds one. The
    // flag tells the finally block whether to clear that user again.
    final boolean requiredUserSupply = supplyUser();

    // The handle returned here must be passed back to cleanupRequestCache in the finally block.
    final RequestThreadLocal threadLocal =
        requestCacheProvider.installRequestCache();

    final I18NBean i18n = user.createI18n();
    final RequestThreadLocal requestThreadLocal = RequestThreadLocal.ensureCache();
    // Paired with ProjectdocLongRunningTaskContext.dispose in the finally block, so the context
    // lives exactly as long as this run.
    ProjectdocLongRunningTaskContext.create();
    try {
      // The inherited progress object is handed to the phases so they can advance status and
      // percentage while this method waits in execute.
      final Phases phases = new Phases(config, i18n, progress, luceneIndexer,
          spaceAdminCenter, documentService, pageFragmentsService,
          confluenceCache, nameRefService, txManager, documentReindexUpdater,
          updateDocumentPropagationService, transactionTemplate);

      final String processMessage =
          i18n.getText(
              "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.calculatingPagesToProcess");
      progress.setStatus(processMessage);

      // Built once and used twice: as the root source for the page iterator and as the first input
      // of the preprocessing wrapper.
      final SpacePropertiesRootPagesIterator spaceIterator =
          SpacePropertiesRootPagesIterator.create(txManager,
              delegateSpaceOrganizer, config.getSpaceKeys());
      // The localized label of the space key property is passed as the name-space key; only the
      // UPGRADE, REFRESH and UPDATE iterators receive it.
      final ConfluencePageIterator mainPagesIterator = createPageIterator(
          i18n.getText("projectdoc.doctype.common.spaceKey"), spaceIterator);
      final ConfluencePageIterator pages =
          PreprocessingConfluencePageIterator.create(spaceIterator,
              mainPagesIterator);

      // Blocks until every phase has run; any exception skips the success status and lands in the
      // catch block.
      final PhaseExecutionReport report = phases.execute(pages);

      final String reportJson = report.toString();
      final String message = "Process finished successfully: " + reportJson;
      progress.setStatus(message);
      progress.setPercentage(100);
      progress.setCompletedSuccessfully(true);

      // The completion summary is logged at WARN level, so it still appears when INFO logging is
      // off. Its link points to the rebuild servlet under the configured site base URL.
      if (LOG.isWarnEnabled()) {
        final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        final String restServiceUrl = baseUrl + "/plugins/servlet/projectdoc/rebuild";

        final String messageKey =
            "de.cytetix.projectdoc.atlassian.confluence.upgrade.projectdoc-4-to-5-upgrade.finished";
        final String messageText =
            i18n.getText(
                "de.cytetix.projectdoc.atlassian.confluence.upgrade.projectdoc-4-to-5-upgrade.finished",
                new Object[] {PROCESS_NAME, getName(), restServiceUrl});
        final String messageKeyReport =
            "de.cytetix.projectdoc.atlassian.confluence.upgrade.projectdoc-4-to-5-upgrade.finishedReport";
        final String messageTextReport =
            i18n.getText(
                "de.cytetix.projectdoc.atlassian.confluence.upgrade.projectdoc-4-to-5-upgrade.finishedReport",
                new Object[] {PROCESS_NAME, reportJson});
        LOG.warn(messageText + "\n" + messageTextReport);
      }

    } catch (final Exception e) {
      // The reached percentage is captured before the percentage is forced to 100. The progress
      // then shows the task as finished but not successful, and the message reports how far it
      // got.
      final int completedUntilFailure = progress.getPercentageComplete();
      final String message =
          i18n.getText(
              "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.exceptionTextForFailure",
              new Object[] {config.toString(),
                  Integer.valueOf(completedUntilFailure),
                  e.getClass().getName(), e.getMessage()});
      // Only the first line of the stack trace goes into the user-visible status; the full trace
      // goes to the error log below.
      final String errorLine =
          LoggingUtils.getCytetixStackTraceFirstLine(e);
      progress.setStatus(message + "\n" + errorLine);
      progress.setPercentage(100);
      progress.setCompletedSuccessfully(false);
      if (LOG.isErrorEnabled()) {
        LOG.error(getName() + ": " + message + "\n"
            + LoggingUtils.getCytetixStackTrace(e), e);
      }
      // The timer is stopped before the rethrow, and the finally block still runs. Wrapping the
      // exception in a RuntimeException makes the failure propagate out of runInternal.
      stopTimer();
      throw new RuntimeException(message + ": " + e.getMessage(), e);
    } finally {
      // This runs on success and on failure. The user is cleared only when supplyUser installed
      // it, so a user authenticated by the caller stays in place.
      requestCacheProvider.cleanupRequestCache(threadLocal);
      if (requiredUserSupply) {
        AuthenticatedUserThreadLocal.set(null);
      }
      if (requestThreadLocal != null) {
        requestThreadLocal.dispose();
      }
      ProjectdocLongRunningTaskContext.dispose();
    }
  }

  /**
   * Chooses the page source for the current mode. REVALIDATE and UPGRADE return their table-backed
   * iterator immediately, with no test. The default case, REFRESH, UPDATE and REPAIR keep theirs
   * only if test() passes. REBUILD, and any iterator that fails test(), falls through to a
   * breadth-first walk over the space root pages.
   */
  private ConfluencePageIterator createPageIterator(
      final String nameSpaceKey,
      final SpacePropertiesRootPagesIterator spaceIterator) {
    final DocumentProcessingMode mode = config.getMode();

    final AbstractAoConfluencePageIterator iterator;
    switch (mode) {
      // Catches every mode without its own case, which the log text names as REPOPULATE or an
      // unknown mode. It accepts only pages from the extracted space keys.
      default:
        final List<String> spaceKeys = spaceIterator.extractSpaceKeys();
        if (LOG.isWarnEnabled()) {
          LOG.warn("Using REPOPULATE or UNKNOWN_MODE on DB configuration for page iterator with space keys={}", spaceKeys);
        }
        iterator = new AoConfluencePageIterator(txManager,
            transactionalExecutorFactory,
            AcceptedSpacePageFilter.create(spaceKeys));
        break;

      // Leaving the iterator null skips the test below, so REBUILD always walks the page
      // hierarchy.
      case REBUILD:
        iterator = null;
        break;

      case REVALIDATE:
        if (LOG.isDebugEnabled()) {
          LOG.debug("Using REVALIDATE for page iterator.");
        }
        // Returned directly, so a table that cannot be read is not replaced by the breadth-first
        // fallback.
        return new AoInvalidatedConfluencePageIterator(txManager, transactionalExecutorFactory);

      case UPGRADE:
        final List<String> spaceKeysUpgrade = spaceIterator.extractSpaceKeys();

        if (LOG.isDebugEnabled()) {
          LOG.debug("Using UPGRADE for page iterator with space keys={}", spaceKeysUpgrade);
        }
        // Like REVALIDATE, returned without test(), so it has no breadth-first fallback.
        final AbstractAoConfluencePageIterator iterator1 = new AoSpacedUpgrade4To5InMemoryConfluencePageIterator(txManager, transactionalExecutorFactory,

            nameSpaceKey, spaceKeysUpgrade);
        return iterator1;

      case REFRESH:
      case UPDATE:
        final List<String> spaceKeys2 = spaceIterator.extractSpaceKeys();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Using {} for page iterator with space keys={}", mode, spaceKeys2);
        }

        iterator = new AoSpaced5InMemoryConfluencePageIterator(txManager,
            transactionalExecutorFactory, nameSpaceKey, spaceKeys2);
        break;

      case REPAIR:
        if (LOG.isDebugEnabled()) {
          LOG.debug("Using REPAIR for page iterator.");
        }
        final List<String> spaceKeys3 = spaceIterator.extractSpaceKeys();

        // REPAIR restricts pages to the extracted spaces and additionally applies the mode-based
        // filter backed by the document management service.
        final PageFilter pageFilter = CompoundPageFilter.create(
            AcceptedSpacePageFilter.create(spaceKeys3),
            RefreshModePageFilter.create(documentManagementService, config.getMode()));
        iterator = new AoConfluencePageIterator(txManager,
            transactionalExecutorFactory, pageFilter);
        break;
    }
    // test() decides whether the document table can serve this iterator. On failure the method
    // only logs and continues to the breadth-first source.
    if (iterator != null) {
      if (iterator.test()) {
        return iterator;
      } else {
        if (LOG.isWarnEnabled()) {
          LOG.warn(
              "Since we cannot read the projectdoc documents from the projectdoc document table, we need to traverse each page in a breadth-first manner. This will take way longer since checking each Confluence page to be a projectdoc document is required.");
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Using BREADTH_FIRST for {} for page iterator.", config);
        }
      }
    }

    // The flag given to ProjectdocDocumentPageFilter is true only for UPDATE. UPDATE reaches this
    // point only when its table iterator failed test().
    final boolean processProjectdocDocumentsOnly =
        mode == DocumentProcessingMode.UPDATE;
    // A null user is passed to the access filter when admin access was already checked; otherwise
    // pages are filtered by the task user's privileges.
    final ProjectdocUser processUser =
        config.isAdminAccessIsAlreadyChecked() ? null : user;
    final PageFilter pageFilter = CompoundPageFilter.create(
        AccessPrivilegePageFilter.create(processUser),
        ProjectdocDocumentPageFilter.create(projectdocPageHelper,
            processProjectdocDocumentsOnly), RefreshModePageFilter.create(
            documentManagementService, config.getMode()));
    // Walks from the root pages supplied by the shared space iterator, applying access, document
    // and mode filters to each page visited.
    return new PageHierarchyBreadthFirstIterator(spaceIterator, pageFilter);
  }

  /**
   * Sets the task's user as the current user if no user is authenticated on
   * this thread.
   *
   * @return <code>true</code> if the user has been set and has to be removed
   *         afterwards.
   */
  private boolean supplyUser() {
    // An already authenticated user is never replaced, and false tells runInternal to leave that
    // user in place afterwards.
    if (null == AuthenticatedUserThreadLocal.get()) {
      AuthenticatedUserThreadLocal.set(user.getUser());
      return true;
    }
    return false;
  }

  /**
   * The config string is also embedded in the failure message built in runInternal.
   */
  @Override
  public String toString() {
    return config.toString();
  }
}
