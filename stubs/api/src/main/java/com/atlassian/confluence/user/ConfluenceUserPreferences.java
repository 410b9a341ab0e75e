/* Stand-in for Confluence's ConfluenceUserPreferences (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;

/**
 * The preferences of a user. Users of the stand-in host set no own time zone,
 * so the preferences answer the server's time zone.
 */
public class ConfluenceUserPreferences
{
  // ********************************* Fields *********************************

  private final TimeZone timeZone;

  // ****************************** Initializers ******************************

  public ConfluenceUserPreferences(final TimeZone timeZone)
  {
    this.timeZone = timeZone;
  }

  // ********************************* Methods ********************************

  public TimeZone getTimeZone()
  {
    return timeZone;
  }

  /**
   * Returns a formatter for dates in the user's time zone, with the formats of
   * the settings and the locale of the locale manager.
   */
  public DateFormatter getDateFormatter(
      final FormatSettingsManager formatSettingsManager,
      final LocaleManager localeManager)
  {
    return new DateFormatter(timeZone.getWrappedTimeZone(),
        formatSettingsManager, localeManager);
  }
}
