/* Stand-in for Confluence's ConfluenceAbstractLongRunningTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

/**
 * Base of long running tasks: subclasses do their work in {@link #runInternal()} and report it
 * on {@link #progress}.
 */
public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask
{
  // ********************************* Fields *********************************

  protected final ProgressMeter progress = new ProgressMeter();

  private volatile long startTime;

  private volatile long endTime;

  // ********************************* Methods ********************************

  protected abstract void runInternal();

  /**
   * Runs the task; an exception of {@link #runInternal()} ends the task and is passed on.
   */
  @Override
  public void run()
  {
    startTime = System.currentTimeMillis();
    try
    {
      runInternal();
    }
    finally
    {
      endTime = System.currentTimeMillis();
    }
  }

  /**
   * Stops the elapsed time before the task ends.
   */
  protected void stopTimer()
  {
    endTime = System.currentTimeMillis();
  }

  @Override
  public String getCurrentStatus()
  {
    return progress.getStatus();
  }

  @Override
  public int getPercentageComplete()
  {
    return progress.getPercentageComplete();
  }

  @Override
  public boolean isComplete()
  {
    return endTime != 0;
  }

  @Override
  public boolean isSuccessful()
  {
    return progress.isCompletedSuccessfully();
  }

  @Override
  public String getPrettyElapsedTime()
  {
    return pretty(getElapsedTime());
  }

  /**
   * The remaining time estimated from the elapsed time and the percentage complete.
   */
  @Override
  public String getPrettyTimeRemaining()
  {
    final int percentage = getPercentageComplete();
    if (isComplete() || percentage >= 100)
    {
      return pretty(0);
    }
    if (percentage <= 0)
    {
      return "unknown";
    }
    return pretty(getElapsedTime() * (100 - percentage) / percentage);
  }

  private long getElapsedTime()
  {
    if (startTime == 0)
    {
      return 0;
    }
    return (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
  }

  private static String pretty(final long millis)
  {
    final long seconds = millis / 1000;
    if (seconds < 60)
    {
      return seconds + " sec";
    }
    return seconds / 60 + " min " + seconds % 60 + " sec";
  }
}
