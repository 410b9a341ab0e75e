/*
 * Measures the wall-clock time of a tagged operation and writes it to a debug logger under a
 * performance prefix. The start time is taken at construction, which also logs the first message.
 * Each later logDebug call reports the time since the start and the time since the previous logged
 * call. Timing state changes only while debug logging is enabled.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A poor man's stop watch encapsulating logging.
 */
public final class CrudeStopWatchLogger
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final String tag;
  private final long startTime;
  /**
   * Zero until the first logged message, so that message reports an increment of 0.
   */
  private long lastStoppedTime;
  private final Logger log;

  // ****************************** Initialization ****************************

  public CrudeStopWatchLogger(final String logExtension, final String tag,
      final String message)
  {
    this.tag = tag;
    this.startTime = System.currentTimeMillis();
    // Loggers live under the performance prefix, for example extension "jsoup" gives
    // "de.cytetix.projectdoc.performance.jsoup".
    this.log = LoggerFactory.getLogger(
        "de.cytetix.projectdoc.performance" + '.' + logExtension);
    logDebug(message);
  }

  // ********************************* Methods ********************************

  public void logDebug(final String message)
  {
    if (log.isDebugEnabled())
    {
      final long now = System.currentTimeMillis();
      // For example, a start at 1000 followed by logs at 1250 and 1400 reports inc+250 and then
      // inc+150.
      final long diffLast = lastStoppedTime != 0 ? now - lastStoppedTime : 0;
      lastStoppedTime = now;
      final long diffStart = now - startTime;

      final StringBuilder buffer = new StringBuilder(message.length() + 32);
      // Produces lines such as "tag>>ts[1000]: start+250/inc+250ms message".
      buffer.append(tag).append(">>").append("ts[").append(startTime)
          .append("]: ").append("start+").append(diffStart).append("/inc+")
          .append(diffLast).append("ms ");
      buffer.append(message);
      log.debug(buffer.toString());
    }
  }

  /**
   * Lets callers skip building costly messages when debug output is off.
   */
  public boolean isDebugEnabled()
  {
    return log.isDebugEnabled();
  }
}
