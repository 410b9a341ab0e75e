/*
 * Immutable outcome of starting a long running task, built only through the success and error
 * factories. success keeps the task id with no message, and error keeps a message with no id.
 * Callers in the HTML and response builders branch on whether the id is present.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import javax.annotation.Nullable;

/**
 * Result of starting a long running task: either its identifier or an error
 * message.
 */

public class LongRunningTaskResult
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final LongRunningTaskId id;

  private final String message;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  private LongRunningTaskResult(LongRunningTaskId id, String message)
  {
    this.id = id;
    this.message = message;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  public static final LongRunningTaskResult success(LongRunningTaskId id)
  {
    // Passing null here leaves both fields null.
    return new LongRunningTaskResult(id, null);
  }

  public static final LongRunningTaskResult error(String message)
  {
    return new LongRunningTaskResult(null, message);
  }

  // --- get&set --------------------------------------------------------------

  @Nullable
  public LongRunningTaskId getId()
  {
    return id;
  }

  @Nullable
  public String getIdAsString()
  {
    // Returns the serialised long-task form that callers pass to RestHelper.calcLocationUri, or
    // null when the result carries no id.
    return id != null ? id.asLongTaskId().serialise() : null;
  }

  /**
   * Always null for results created by success.
   */
  public String getMessage()
  {
    return message;
  }

  // --- to String/HashCode/Equals --------------------------------------------

}
