/*
 * Tracks the one refresh-spaces task the service currently knows about, plus the last one it saw
 * finish. Callers register a task with setTask and poll checkRunningTask, the only place where a
 * completed task moves from the current slot to the last slot. The id lookups read both slots,
 * fall back to the finished task when none is current, and can filter by a bracketed name prefix.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.longrunningtasks;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.RefreshSpacesTask;

import javax.annotation.Nullable;

public class LongRunningTaskService
{

  // ********************************* Classes ********************************

  public static final class LongRunningTaskStatus
  {
    // ********************************* Fields *******************************

    private final LongRunningTaskId taskId;

    private final RefreshSpacesTask task;

    // **************************** Constructors ******************************

    private LongRunningTaskStatus(final LongRunningTaskId taskId,
        final RefreshSpacesTask task)
    {
      this.taskId = taskId;
      this.task = task;
    }

    // ********************************* Methods ******************************

    public LongRunningTaskId getTaskId()
    {
      return taskId;
    }

    public RefreshSpacesTask getTask()
    {
      return task;
    }

    public boolean isCompleted()
    {
      return task.isComplete();
    }

    // --Object-----------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return taskId.toString();
    }

  }

  // ********************************* Fields *********************************

  private LongRunningTaskStatus taskStatus;
  private LongRunningTaskStatus lastTaskStatus;

  // ********************************* Methods ********************************

  @Nullable
  public LongRunningTaskStatus checkRunningTask()
  {
    // Completion is checked only when this method runs, so until then the current slot may still
    // hold a finished task.
    if (taskStatus != null && taskStatus.isCompleted())
    {
      lastTaskStatus = taskStatus;
      taskStatus = null;
    }

    return taskStatus;
  }

  @Nullable
  public LongRunningTaskId getRunningTaskId()
  {
    return taskStatus != null ? taskStatus.getTaskId()
        : (lastTaskStatus != null ? lastTaskStatus.getTaskId() : null);
  }
  
  @Nullable
  public LongRunningTaskId getRunningTaskId(final String taskName)
  {
    if (taskName != null)
    {
      if (taskStatus != null)
      {
        // Matches only names that begin with the name in brackets, e.g. taskName "refresh" matches
        // "[refresh] Spaces"; a current task that does not match yields null without looking at
        // the last task.
        return taskStatus.task.getName().startsWith('[' + taskName + ']')
            ? taskStatus.getTaskId() : null;
      }

      return lastTaskStatus != null && lastTaskStatus.task.getName().startsWith('[' + taskName + ']')
          ? lastTaskStatus.getTaskId() : null;
    }

    return getRunningTaskId();
  }

  public void setTask(final LongRunningTaskId taskId,
      final RefreshSpacesTask task)
  {
    // Replaces any current status without checking whether it has finished, and leaves the last
    // status as it was.
    taskStatus = new LongRunningTaskStatus(taskId, task);
  }

}
