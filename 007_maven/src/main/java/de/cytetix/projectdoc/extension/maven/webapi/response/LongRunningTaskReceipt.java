package de.cytetix.projectdoc.extension.maven.webapi.response;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Receipt of an asynchronous operation.
 */
@XmlRootElement(name = "receipt")
@XmlAccessorType(XmlAccessType.FIELD)
public class LongRunningTaskReceipt
{
  /**
   * The id of the asynchronous operation.
   */
  @XmlElement(name = "task-id")
  private String taskId;

  /**
   * Default constructor for deserialization.
   */
  public LongRunningTaskReceipt()
  {
  }

  /**
   * Creates a receipt for the given task.
   */
  public LongRunningTaskReceipt(final LongRunningTaskId taskId)
  {
    // Stored as a string so the receipt serializes as plain text; a null task id throws a
    // NullPointerException here.
    this.taskId = taskId.toString();
  }

  /**
   * Returns the id of the task.
   *
   * @return the id of the task.
   */
  public Object getTaskId()
  {
    // Returns the string form; it is only used to fill the task-id path segment of the status
    // link.
    return taskId;
  }
}
