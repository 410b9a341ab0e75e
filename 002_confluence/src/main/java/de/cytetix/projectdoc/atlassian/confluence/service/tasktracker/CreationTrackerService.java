package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.task.longrunning.LongRunningTask;

import java.util.List;

/**
 * Finds the creation tasks tracked for a space and resolves them into the running tasks they refer
 * to.
 */
public interface CreationTrackerService
{
  List<TaskReference> fetchTaskReferences(Space space);

  /**
   * Looks up the page's space; a null page gives an empty list.
   */
  List<TaskReference> fetchTaskReferences(Page page);

  /**
   * Read task information.
   * 
   * @param references the references to the tasks to retrieve.
   * @return the resolved information of the tasks.
   */
  List<LongRunningTask> getTaskInformation(List<TaskReference> references);

}
