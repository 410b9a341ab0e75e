/* Stand-in for Confluence's LongRunningTaskManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each task on a thread of its own and keeps it, so that its progress can be read by id.
 */
public class LongRunningTaskManager
{
  private static final Logger LOG = LoggerFactory.getLogger(LongRunningTaskManager.class);

  private final Map<LongRunningTaskId, LongRunningTask> tasks =
      new ConcurrentHashMap<LongRunningTaskId, LongRunningTask>();

  /**
   * Starts the task on a new thread.
   *
   * @param user the user starting the task; not used by the stand-in.
   * @return the id to read the task's progress with.
   */
  public LongRunningTaskId startLongRunningTask(final User user, final LongRunningTask task)
  {
    final LongRunningTaskId taskId = LongRunningTaskId.create();
    tasks.put(taskId, task);
    final Thread thread = new Thread(() ->
    {
      try
      {
        task.run();
      }
      catch (final RuntimeException e)
      {
        LOG.error("Long running task '" + task.getName() + "' failed.", e);
      }
    }, "long-running-task-" + taskId);
    thread.start();
    return taskId;
  }

  /**
   * @param user the user asking; not used by the stand-in.
   * @return the task with the id, or <code>null</code> if no task was started with it.
   */
  public LongRunningTask getLongRunningTask(final User user, final LongRunningTaskId taskId)
  {
    return tasks.get(taskId);
  }
}
