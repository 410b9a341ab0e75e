/* Stand-in for the Atlassian platform's ProgressMeter (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.core.util;

/**
 * The progress of a task: a status text, counts and a percentage. Updated by the task's thread
 * and read by others.
 */
public class ProgressMeter
{
  // ********************************* Fields *********************************

  private String status;

  private int total;

  private int currentCount;

  /** The percentage set explicitly, or -1 to derive it from the counts. */
  private int percentage = -1;

  private boolean completedSuccessfully;

  // ********************************* Methods ********************************

  public synchronized String getStatus()
  {
    return status;
  }

  public synchronized void setStatus(final String status)
  {
    this.status = status;
  }

  public synchronized int getTotal()
  {
    return total;
  }

  public synchronized void setTotalObjects(final int total)
  {
    this.total = total;
  }

  public synchronized int getCurrentCount()
  {
    return currentCount;
  }

  public synchronized void setCurrentCount(final int currentCount)
  {
    this.currentCount = currentCount;
  }

  public synchronized void setPercentage(final int percentage)
  {
    this.percentage = percentage;
  }

  /**
   * Sets the percentage of <code>current</code> in <code>total</code>.
   */
  public synchronized void setPercentage(final int current, final int total)
  {
    this.percentage = total > 0 ? (int) (current * 100L / total) : 0;
  }

  /**
   * @return the percentage set last, or else the percentage of the current count in the total.
   */
  public synchronized int getPercentageComplete()
  {
    if (percentage >= 0)
    {
      return percentage;
    }
    return total > 0 ? (int) (currentCount * 100L / total) : 0;
  }

  public synchronized boolean isCompletedSuccessfully()
  {
    return completedSuccessfully;
  }

  public synchronized void setCompletedSuccessfully(final boolean completedSuccessfully)
  {
    this.completedSuccessfully = completedSuccessfully;
  }
}
