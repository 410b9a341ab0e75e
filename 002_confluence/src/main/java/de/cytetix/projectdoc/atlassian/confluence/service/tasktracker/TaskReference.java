/*
 * Immutable triple of user name, space key and task id that identifies one started creation task.
 * createKey and createValue give the store's Bandana key and its "user:task" entry. For example,
 * user "u1" and task "t7" give the space key as key and "u1:t7" as value.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

public class TaskReference
{
  // ********************************* Fields *********************************

  private final String userId;
  private final String spaceKey;
  private final String taskId;

  // ****************************** Initializer *******************************

  public TaskReference(final String userId, final String spaceKey,
      final String taskId)
  {
    this.userId = userId;
    this.spaceKey = spaceKey;
    this.taskId = taskId;
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  public String getUserId()
  {
    return userId;
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getTaskId()
  {
    return taskId;
  }

  /**
   * There is one key per space, so all tasks of a space share a single stored value.
   */
  public String createKey()
  {
    return spaceKey;
  }

  public String createValue()
  {
    return userId + ':' + taskId;
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    return userId + " started in space " + spaceKey + " task " + taskId;
  }
}
