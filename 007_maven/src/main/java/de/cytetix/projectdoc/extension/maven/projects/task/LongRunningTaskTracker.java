/*
 * Signals a task's start and end to the tracker store service, keyed by the user's name, the space
 * key and the task id. start creates that reference only when the space has a home page, and stop
 * sends an end signal only for a reference start created.
 */
package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.CreationTrackerStoreService;
import de.cytetix.projectdoc.atlassian.confluence.service.tasktracker.TaskReference;

public class LongRunningTaskTracker
{
  private final CreationTrackerStoreService trackerStoreService;

  private final Space space;

  private final ConfluenceUser user;

  /**
   * Null until start finds a home page; stop then does nothing.
   */
  private TaskReference taskReference;

  public LongRunningTaskTracker(
      final CreationTrackerStoreService trackerStoreService, final Space space,
      final ConfluenceUser user)
  {
    this.trackerStoreService = trackerStoreService;
    this.space = space;
    this.user = user;
  }

  public void start(final String taskId)
  {
    final Page homepage = space.getHomePage();
    if (homepage != null)
    {
      taskReference = new TaskReference(user.getName(), space.getKey(), taskId);
      trackerStoreService.signalTaskStart(taskReference);
    }
  }

  public void stop()
  {
    if (taskReference != null)
    {
      trackerStoreService.signalTaskEnd(taskReference);
    }
  }
}
