/*
 * Long-running Confluence task that imports a Maven project into a space created from a space
 * blueprint, using the event's context, creator and space. runInternal sets the user on the worker
 * thread and runs one transaction through the inner callback. The callback first stores the
 * progress meter, applies the POM to the shared context, and prepares the plugin context. It then
 * reads build metadata, builds the pages, and reads plugin data after the pages exist. The tracker
 * bound to the space records start and end, with start required first.
 */
package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintHomePageCreateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.CreationTrackerStoreService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectBuilderPages;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;
import de.cytetix.projectdoc.extension.maven.projects.metadata.MetadataProgressSupply;
import de.cytetix.projectdoc.extension.maven.projects.metadata.VersionProgressSupply;
import de.cytetix.projectdoc.extension.maven.projects.metadata.build.BuildmetadataContextProviderHelper;
import de.cytetix.projectdoc.extension.maven.projects.metadata.build.BuildmetadataProgressSupply;
import de.cytetix.projectdoc.extension.maven.projects.metadata.plugin.MavenPluginContextProviderHelper;
import de.cytetix.projectdoc.extension.maven.projects.metadata.plugin.MavenPluginReportBuilderPages;
import de.cytetix.projectdoc.extension.maven.projects.metadata.plugin.PluginDescriptorProgressSupply;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ImportProjectToSpaceTask extends ConfluenceAbstractLongRunningTask
{
  // --- constants ------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ImportProjectToSpaceTask.class);

  // --- members --------------------------------------------------------------

  private final ProjectDocContext context;

  /**
   * Installed as the authenticated user on the worker thread and used to key the tracker's task
   * reference.
   */
  private final ConfluenceUser user;

  private final TransactionTemplate transactionTemplate;

  private final ArtifactRepositoryService artifactRepositoryService;

  private final ProjectBuilderPages projectBuilder;

  /**
   * Passed to MavenPluginContextProviderHelper, which drives the plugin report pages.
   */
  private final MavenPluginReportBuilderPages mavenPluginPageBuilder;

  private final LongRunningTaskTracker tracker;

  /**
   * The POM reference, or "<unspecified>", used in the task name and in every status and log
   * message.
   */
  private final String pid;

  // --- constructors ---------------------------------------------------------

  ImportProjectToSpaceTask(final SpaceBlueprintHomePageCreateEvent event,
      final TransactionTemplate transactionTemplate,
      final CreationTrackerStoreService trackerStoreService,
      final ArtifactRepositoryService artifactRepositoryService,
      final ProjectBuilderPages projectBuilder,
      final MavenPluginReportBuilderPages mavenPluginPageBuilder)
  {
    // Adapts the space blueprint event: its context map, creator and space become the task's
    // context, user and tracker space.
    this(new MapContextAdapter(event.getContext()), event.getCreator(),
        event.getSpace(), transactionTemplate, trackerStoreService,
        artifactRepositoryService, projectBuilder, mavenPluginPageBuilder);
  }

  ImportProjectToSpaceTask(final ProjectDocContext adapter,
      final ConfluenceUser user, final Space space,
      final TransactionTemplate transactionTemplate,
      final CreationTrackerStoreService trackerStoreService,
      final ArtifactRepositoryService artifactRepositoryService,
      final ProjectBuilderPages projectBuilder,
      final MavenPluginReportBuilderPages mavenPluginPageBuilder)
  {
    this.context = adapter;
    this.user = user;
    this.transactionTemplate = transactionTemplate;
    this.artifactRepositoryService = artifactRepositoryService;

    this.projectBuilder = projectBuilder;
    this.mavenPluginPageBuilder = mavenPluginPageBuilder;

    this.tracker = new LongRunningTaskTracker(trackerStoreService, space, user);

    // Derived once here, so later changes to the context's reference do not alter the task name.
    pid = readProjectId(adapter);
  }

  // --- business -------------------------------------------------------------

  private class TaskTransactionCallback<T> implements TransactionCallback<T>
  {
    private final T action;

    public TaskTransactionCallback(final T action)
    {
      this.action = action;
    }

    @Override
    public T doInTransaction() throws RuntimeException
    {
      try
      {
        progress.setStatus("Start importing project " + pid + " ...");

        final ContextProviderHelper helper =
            new ContextProviderHelper(artifactRepositoryService);

        // Stored first, before the POM is applied, so every following step that receives the
        // context can find it.
        context.put(
            "de.cytetix.projectdoc.extension.maven.projects.task.progress-meter",
            progress);
        // Always reads the POM anew; a failed read returns null without throwing, and the steps
        // below still run.
        helper.applyPom(context);

        final MavenPluginContextProviderHelper mavenPluginHelper =
            new MavenPluginContextProviderHelper(artifactRepositoryService,
                mavenPluginPageBuilder);
        // create runs before the pages are built, and read runs after createPages, so the two
        // calls bracket page creation.
        mavenPluginHelper.create(context);
        
        // Created only for its constructor's effect; the instance is not kept.
        new Progressor(context,
            new VersionProgressSupply(context),
            new PluginDescriptorProgressSupply(context),
            new MetadataProgressSupply(context),
            new BuildmetadataProgressSupply(context));
        
        final BuildmetadataContextProviderHelper buildmetadataHelper =
            new BuildmetadataContextProviderHelper(artifactRepositoryService);
        // Build metadata is read into the context after the progress supplies are set up and
        // before the pages are created.
        buildmetadataHelper.readBuildmetadata(context);

        projectBuilder.createPages(context);

        // Runs only after createPages returned without throwing.
        mavenPluginHelper.read(context);

        progress.setStatus(
            "Importing project " + pid + " completed.");
        progress.setPercentage(100);
        progress.setCompletedSuccessfully(true);
        // The tracker is stopped here on success and in the handler below on failure.
        tracker.stop();

        return action;
      }
      catch (final Exception e)
      {
        // Any exception from the steps above ends here: progress is marked failed, the tracker is
        // stopped, and the wrapped exception leaves execute.
        LOG.error("Error during import of project " + pid, e);

        progress.setStatus("Failed to import " + pid
            + ". Please check log files for details: " + e.getMessage());
        progress.setCompletedSuccessfully(false);
        tracker.stop();
        throw new RuntimeException(
            "Error encountered while importing project " + pid + ".", e);
      }
    }
  }

  /**
   * A missing or non-String reference yields the placeholder "<unspecified>".
   */
  private static String readProjectId(ProjectDocContext context)
  {
    final Object pid = context.get("projectdoc.doctype.pom.reference");
    if (pid instanceof String)
    {
      return (String) pid;
    }

    return "<unspecified>";
  }

  @Override
  public String getName()
  {
    return "projectdoc Maven Extension : Import Project to Space : " + pid;
  }

  /**
   * Registers the task under the given id; call before running so the final stop has a reference
   * to end.
   */
  public void start(final String taskId)
  {
    tracker.start(taskId);
  }

  @Override
  protected void runInternal()
  {
    // Set before the transaction so the Confluence calls made during the import run as the
    // creating user.
    AuthenticatedUserThreadLocal.set(user);

    final Integer status = 0;
    final TaskTransactionCallback<Integer> tc =
        new TaskTransactionCallback<Integer>(status);
    transactionTemplate.execute(tc);
  }

}
