/*
 * Starts the space refresh as a Confluence long-running task and allows only one such task at a
 * time. The injected collaborators are held only so that each new RefreshSpacesTask can be built
 * with them. The two public entry points share the private runSpacesTask. It asks
 * LongRunningTaskService whether a task is already running and throws AlreadyRunningTasksException
 * if so. Otherwise it builds the task, starts it through LongRunningTaskManager and registers it
 * with LongRunningTaskService. The getTaskId methods then read task ids back from that same
 * service.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.DelegateSpaceOrganizer;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.UpdateDocumentPropagationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.service.longrunningtasks.AlreadyRunningTasksException;
import de.cytetix.projectdoc.atlassian.confluence.service.longrunningtasks.LongRunningTaskService;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Prepares and manages execution of a task that analyzes the document contents
 * of selected spaces and updates or prepares the meta data accordingly. The
 * result can be used to refresh or update the document contents in Confluence
 * and the local documentation index.
 *
 */
public class RebuildSpacesService
{
  /**
   * Supplies the ConfluenceUser for runSpacesTask(config) and is handed to every
   * RefreshSpacesTask.
   */
  private final ProjectdocUser user;

  private final TxManagedService txManager;

  private final ConfluenceIndexer luceneIndexer;

  private final SettingsManager settingsManager;

  private final RequestCacheProvider requestCacheProvider;

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  private final ProjectdocDocumentManagementService documentManagementService;

  private final ProjectdocPageFragmentsService pageFragmentsService;

  /**
   * Used together with projectdocMarkerSupport only to build the read-only page helper for each
   * task, never passed on directly.
   */
  private final XhtmlContentHandler xhtmlContent;

  private final ProjectdocMarkerSupport projectdocMarkerSupport;

  /**
   * Used directly to start the task and to look up its handle; unlike most fields, it is not
   * forwarded into the task.
   */
  private final LongRunningTaskManager longRunningTaskManager;

  /**
   * Acts as the single-task guard: it is asked for a running task before each start and is given
   * every task that is started.
   */
  private final LongRunningTaskService longRunningTaskService;

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final NameRefService nameRefService;

  private final DocumentReindexUpdater documentReindexUpdater;

  private final UpdateDocumentPropagationService updateDocumentPropagationService;

  private final DelegateSpaceOrganizer delegateSpaceOrganizer;

  private final TransactionalExecutorFactory transactionalExecutorFactory;

  private final TransactionTemplate transactionTemplate;

  // --- construction ---------------------------------------------------------

  public RebuildSpacesService(ProjectdocUser user, TxManagedService txManager,
      ConfluenceIndexer luceneIndexer, SettingsManager settingsManager,
      RequestCacheProvider requestCacheProvider,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      ProjectdocDocumentManagementService documentManagementService,
      ProjectdocPageFragmentsService pageFragmentsService,
      XhtmlContentHandler xhtmlContent,
      ProjectdocMarkerSupport projectdocMarkerSupport,
      LongRunningTaskManager longRunningTaskManager,
      LongRunningTaskService longRunningTaskService,
      ProjectdocDocumentConfluenceCache confluenceCache,
      NameRefService nameRefService,
      DocumentReindexUpdater documentReindexUpdater,
      UpdateDocumentPropagationService updateDocumentPropagationService,
      DelegateSpaceOrganizer delegateSpaceOrganizer,
      TransactionalExecutorFactory transactionalExecutorFactory,
      TransactionTemplate transactionTemplate)
  {
    this.user = user;
    this.txManager = txManager;
    this.luceneIndexer = luceneIndexer;
    this.settingsManager = settingsManager;
    this.requestCacheProvider = requestCacheProvider;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.documentManagementService = documentManagementService;
    this.pageFragmentsService = pageFragmentsService;
    this.xhtmlContent = xhtmlContent;
    this.projectdocMarkerSupport = projectdocMarkerSupport;
    this.longRunningTaskManager = longRunningTaskManager;
    this.longRunningTaskService = longRunningTaskService;
    this.confluenceCache = confluenceCache;
    this.nameRefService = nameRefService;
    this.documentReindexUpdater = documentReindexUpdater;
    this.updateDocumentPropagationService = updateDocumentPropagationService;
    this.delegateSpaceOrganizer = delegateSpaceOrganizer;
    this.transactionalExecutorFactory = transactionalExecutorFactory;
    this.transactionTemplate = transactionTemplate;
  }

  // --- business -------------------------------------------------------------

  /**
   * Tracks a started task.
   */
  public static final class TaskTracker
  {
    /**
     * The id issued by LongRunningTaskManager when the task was started.
     */
    private final LongRunningTaskId taskId;
    /**
     * The handle looked up from LongRunningTaskManager after the start, using the same user that
     * started the task.
     */
    private final LongRunningTask task;
    /**
     * The task instance that was built and started, kept so that callers can reach it directly.
     */
    private final RefreshSpacesTask projectdocTask;

    /**
     * @param taskId the identifier of the task.
     * @param task the task instance.
     * @param projectdocTask the projectdoc task instance.
     */
    public TaskTracker(LongRunningTaskId taskId, LongRunningTask task,
        RefreshSpacesTask projectdocTask)
    {
      this.taskId = taskId;
      this.task = task;
      this.projectdocTask = projectdocTask;
    }

    public LongRunningTaskId getTaskId()
    {
      return taskId;
    }

    public LongRunningTask getTask()
    {
      return task;
    }

    public RefreshSpacesTask getProjectdocTask()
    {
      return projectdocTask;
    }
  }

  /**
   * Starts the task with a null ConfluenceUser and returns the full tracker.
   * AlreadyRunningTasksException is not declared here, so it must be unchecked and reaches callers
   * undeclared.
   */
  public TaskTracker startTask(final RefreshSpacesConfig config)
  {
    // The same null user is used both for the start and for the handle lookup in runSpacesTask, so
    // the lookup matches the start.
    final ConfluenceUser confluenceUser = null;
    return runSpacesTask(confluenceUser, config);
  }

  /**
   * Runs the task as the ConfluenceUser of the injected projectdoc user and returns only the id,
   * dropping the rest of the tracker.
   */
  public LongRunningTaskId runSpacesTask(final RefreshSpacesConfig config)
      throws AlreadyRunningTasksException
  {
    return runSpacesTask(user.getUser(), config).getTaskId();
  }

  private TaskTracker runSpacesTask(final ConfluenceUser confluenceUser,
      final RefreshSpacesConfig config) throws AlreadyRunningTasksException
  {
    // Checked before any object is built, so a refused start creates nothing; null means that no
    // task is running.
    final LongRunningTaskService.LongRunningTaskStatus currentlyRunningTask =
        longRunningTaskService.checkRunningTask();
    if (currentlyRunningTask == null)
    {
      // Each run gets a new read-only helper built from the XHTML handler and the marker support,
      // so no helper is shared between tasks.
      ProjectdocPageHelper projectdocPageHelper =
          ProjectdocPageHelper.readOnlyMode(xhtmlContent,
              projectdocMarkerSupport);
      // Each run gets a new task instance, with the config and all held collaborators passed
      // straight through.
      final RefreshSpacesTask projectdocTask = new RefreshSpacesTask(user,
          config, txManager, luceneIndexer, settingsManager,
          requestCacheProvider, spaceAdminCenter, documentService,
          documentManagementService, projectdocPageHelper, pageFragmentsService,
          confluenceCache, nameRefService, documentReindexUpdater,
          updateDocumentPropagationService, delegateSpaceOrganizer,
          transactionalExecutorFactory, transactionTemplate);

      // The manager issues the task id only here, so the registration on the next line must come
      // after this call.
      final LongRunningTaskId taskId = longRunningTaskManager
          .startLongRunningTask(confluenceUser, projectdocTask);
      // Registering the task with LongRunningTaskService is what lets its getRunningTaskId and
      // checkRunningTask methods see this task.
      longRunningTaskService.setTask(taskId, projectdocTask);
      // Looks the task up with the same user that started it; the result goes into the tracker
      // unchanged.
      LongRunningTask task =
          longRunningTaskManager.getLongRunningTask(confluenceUser, taskId);

      return new TaskTracker(taskId, task, projectdocTask);
    }
    // Reached only when a task is already running; that task's status travels with the exception
    // so callers can report it.
    throw new AlreadyRunningTasksException(
        "Rebuilding task is currently running. "
            + "Please wait until the task is completed and then try again.",
        currentlyRunningTask);
  }

  /**
   * Delegates to LongRunningTaskService; this class keeps no task id of its own.
   */
  public LongRunningTaskId getTaskId()
  {
    return longRunningTaskService.getRunningTaskId();
  }

  /**
   * Passes the string id through to LongRunningTaskService without any parsing here.
   */
  public LongRunningTaskId getTaskId(final String id)
  {
    return longRunningTaskService.getRunningTaskId(id);
  }
}
