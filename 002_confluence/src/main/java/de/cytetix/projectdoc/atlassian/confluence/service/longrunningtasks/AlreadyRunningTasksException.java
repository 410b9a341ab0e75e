package de.cytetix.projectdoc.atlassian.confluence.service.longrunningtasks;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The exception thrown if there is already a long running task running.
 */
public class AlreadyRunningTasksException extends ProjectdocException
{

  // ********************************* Fields *********************************

  /**
   * The task currently running.
   */
  private final LongRunningTaskService.LongRunningTaskStatus runningTask;

  // ****************************** Constructors ******************************

  /**
   * Constructor.
   *
   * @param message the message for the exception.
   * @param runningTask the task currently running.
   */
  public AlreadyRunningTasksException(
      final String message,
      final LongRunningTaskService.LongRunningTaskStatus runningTask)
  {
    super(message);
    this.runningTask = runningTask;
  }

  // ********************************* Methods ********************************

  /**
   * @return the task currently running.
   */
  public LongRunningTaskService.LongRunningTaskStatus getRunningTask()
  {
    return runningTask;
  }

  @Override
  public String getMessage()
  {
    final StringBuilder buffer = new StringBuilder(128);

    // The running task contributes its task id on a second line, so callers see which task blocks
    // the new one.
    buffer.append(super.getMessage()).append('\n').append(runningTask);

    return buffer.toString();
  }

  // --Object-------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // Unlike getMessage, this prints only the running task and omits the message.
    return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
        .append("runningTask", runningTask)
        .toString();
  }
}
