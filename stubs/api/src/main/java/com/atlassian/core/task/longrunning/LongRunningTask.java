/* Stand-in for the Atlassian platform's LongRunningTask (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.core.task.longrunning;

/**
 * A task run on its own thread that reports its progress.
 */
public interface LongRunningTask extends Runnable
{
  String getName();

  String getCurrentStatus();

  int getPercentageComplete();

  String getPrettyElapsedTime();

  String getPrettyTimeRemaining();

  /**
   * @return <code>true</code> once the task has ended, successfully or not.
   */
  boolean isComplete();

  boolean isSuccessful();
}
