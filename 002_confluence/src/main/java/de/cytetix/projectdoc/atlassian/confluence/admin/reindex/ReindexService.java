/*
 * Starts reindex tasks for spaces or pages as Confluence long-running tasks under the service's
 * user and remembers the id of the most recently started one. Each run method builds the matching
 * task around the shared Reindexer and returns the id the task manager assigned.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.reindex;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Service to start reindex tasks for projectdoc documents on the server.
 */
public class ReindexService
{
  // ********************************* Fields *********************************

  private final ProjectdocUser user;

  /**
   * Overwritten by every run call, so it holds only the latest task's id.
   */
  private LongRunningTaskId taskId;

  private final LongRunningTaskManager longRunningTaskManager;

  private final Reindexer reindexer;

  // ***************************** Initialization *****************************

  public ReindexService(final ProjectdocUser user,
                        final LongRunningTaskManager longRunningTaskManager,
                        final Reindexer reindexer)
  {
    this.user = user;
    this.longRunningTaskManager = longRunningTaskManager;
    this.reindexer = reindexer;
  }

  // **************************** Business Methods ****************************

  public String getTaskId()
  {
    // Returns a placeholder text until a task has been started.
    return taskId != null ? taskId.toString() : "not-yet-started";
  }

  public LongRunningTaskId runSpacesTask(final ReindexConfig config)
  {
    final ReindexSpacesTask task =
        new ReindexSpacesTask(user.getUser(), config, reindexer);

    // The task is started under the same user it was created with.
    taskId =
        longRunningTaskManager.startLongRunningTask(user.getUser(), task);
    return taskId;
  }

  public LongRunningTaskId runPagesTask(final ReindexConfig config)
  {
    final ReindexPagesTask task =
        new ReindexPagesTask(user.getUser(), config, reindexer);

    taskId =
        longRunningTaskManager.startLongRunningTask(user.getUser(), task);
    return taskId;
  }
}
