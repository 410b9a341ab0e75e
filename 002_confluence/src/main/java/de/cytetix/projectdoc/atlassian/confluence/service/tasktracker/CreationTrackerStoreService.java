package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

import java.util.List;

/**
 * Persists which tasks are running in which space. Starts and ends are matched by user, space and
 * task id.
 */
public interface CreationTrackerStoreService
{
  /**
   * Called to signal the start of a task.
   * 
   * @param taskReference the reference to the task that was started.
   */
  void signalTaskStart(TaskReference taskReference);

  /**
   * Called to signal the end of a task.
   * 
   * @param taskReference the reference to the task that was finished.
   */
  void signalTaskEnd(TaskReference taskReference);

  /**
   * Returns all references to running tasks for the given space.
   * 
   * @param spaceKey the key of the space to read the tasks for.
   * @return the reference to the running tasks in the given space.
   */
  List<TaskReference> fetchTaskReferences(String spaceKey);
}
