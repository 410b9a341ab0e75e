/* Stand-in for Confluence's TimeZone (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * Wraps a JDK time zone.
 */
public class TimeZone
{
  // ********************************* Fields *********************************

  private final java.util.TimeZone wrappedTimeZone;

  // ****************************** Initializers ******************************

  private TimeZone(final java.util.TimeZone wrappedTimeZone)
  {
    this.wrappedTimeZone = wrappedTimeZone;
  }

  public static TimeZone getInstance(final java.util.TimeZone timeZone)
  {
    return new TimeZone(timeZone);
  }

  // ********************************* Methods ********************************

  public java.util.TimeZone getWrappedTimeZone()
  {
    return wrappedTimeZone;
  }
}
