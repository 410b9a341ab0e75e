package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintHomePageCreateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.CreationTrackerStoreService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectBuilderPages;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;
import de.cytetix.projectdoc.extension.maven.projects.metadata.plugin.MavenPluginReportBuilderPages;

/**
 * Launches an import of a Maven project to Confluence.
 * <p>
 * This service detects the context of a space change and performs the import
 * of the project as a long-running task.
 * </p>
 */
public class ProjectToSpaceImportLauncher
{
  // ********************************* Fields *********************************

  private final LongRunningTaskManager longRunningTaskManager;

  private final TransactionTemplate transactionTemplate;

  private final CreationTrackerStoreService trackerStoreService;

  private final ArtifactRepositoryService artifactRepositoryService;

  private final ProjectBuilderPages projectBuilder;

  /**
   * Used only by the space import to create pages for Maven plugin report metadata.
   */
  private final MavenPluginReportBuilderPages mavenPluginReportPageBuilder;

  // ****************************** Inner Classes *****************************

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param longRunningTaskManager
   *          the service to manage long running jobs in the background.
   * @param transactionTemplate
   *          the template to start a transaction.
   * @param trackerStoreService
   *          the service to store the progress of the import.
   * @param artifactRepositoryService
   *          the service to access the repository.
   * @param projectBuilder
   *          the service to build project pages.
   * @param mavenPluginReportPageBuilder
   *          the service to build pages displaying the meta data of Maven
   *          plugin reports.
   */
  public ProjectToSpaceImportLauncher(
      final LongRunningTaskManager longRunningTaskManager,
      final TransactionTemplate transactionTemplate,
      final CreationTrackerStoreService trackerStoreService,
      final ArtifactRepositoryService artifactRepositoryService,
      final ProjectBuilderPages projectBuilder,
      final MavenPluginReportBuilderPages mavenPluginReportPageBuilder)
  {
    this.longRunningTaskManager = longRunningTaskManager;
    this.transactionTemplate = transactionTemplate;
    this.trackerStoreService = trackerStoreService;
    this.artifactRepositoryService = artifactRepositoryService;
    this.projectBuilder = projectBuilder;
    this.mavenPluginReportPageBuilder = mavenPluginReportPageBuilder;
  }

  // ****************************** Inner Classes *****************************

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  // --- to string ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  /**
   * Launches the import of a Maven artifact into a space.
   *
   * @param event
   *          the event object of the creation event of a space blueprint home
   *          page.
   * @return the task id of the background job.
   */
  public LongRunningTaskId doImportProjectTask(
      final SpaceBlueprintHomePageCreateEvent event)
  {
    // The event's creator and space become the run-as user and the target space of the import.
    return doImportProjectTask(new MapContextAdapter(event.getContext()),
        event.getCreator(), event.getSpace());
  }

  /**
   * Launches the import of a Maven artifact into a space.
   *
   * @param context
   *          the context of information about the page creation.
   * @param user
   *          the user to run as.
   * @param space
   *          the space to import the Maven modules into.
   * @return the task id of the background job.
   */
  public LongRunningTaskId doImportProjectTask(final ProjectDocContext context,
      final ConfluenceUser user, final Space space)
  {
    // A new task is built per launch; the space import additionally receives the builder for Maven
    // plugin report pages.
    final ImportProjectToSpaceTask importProjectTask =
        new ImportProjectToSpaceTask(context, user, space, transactionTemplate,
            trackerStoreService, artifactRepositoryService, projectBuilder,
            mavenPluginReportPageBuilder);
    // The task is registered under the event's user, not under a projectdoc user.
    final LongRunningTaskId taskId =
        longRunningTaskManager.startLongRunningTask(user, importProjectTask);
    // The task is started with the id assigned by the manager, matching the id returned to the
    // caller.
    importProjectTask.start(taskId.toString());

    return taskId;
  }

  // ****************************** Inner Classes *****************************
}
