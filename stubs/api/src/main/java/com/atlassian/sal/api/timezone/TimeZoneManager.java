/* Stand-in for SAL's TimeZoneManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

/**
 * Answers the time zone of the server.
 */
public class TimeZoneManager
{
  // ********************************* Methods ********************************

  /**
   * Returns the default time zone of the server's JVM.
   */
  public TimeZone getDefaultTimeZone()
  {
    // This is the JVM's zone; SAL answers the application's configured default zone, which can
    // differ.
    return TimeZone.getDefault();
  }
}
