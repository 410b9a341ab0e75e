/* Stand-in for Confluence's DateFormatter (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates in a time zone with the patterns of the format settings and
 * the locale of the current user.
 */
public class DateFormatter
{
  // ********************************* Fields *********************************

  private final java.util.TimeZone timeZone;

  private final FormatSettingsManager formatSettingsManager;

  private final LocaleManager localeManager;

  // ****************************** Initializers ******************************

  public DateFormatter(final java.util.TimeZone timeZone,
      final FormatSettingsManager formatSettingsManager,
      final LocaleManager localeManager)
  {
    this.timeZone = timeZone;
    this.formatSettingsManager = formatSettingsManager;
    this.localeManager = localeManager;
  }

  // ********************************* Methods ********************************

  /**
   * Formats the date with the date format of the settings.
   */
  public String format(final Date date)
  {
    return formatGivenString(formatSettingsManager.getDateFormat(), date);
  }

  public String formatDateTime(final Date date)
  {
    return formatGivenString(formatSettingsManager.getDateTimeFormat(), date);
  }

  public String formatTime(final Date date)
  {
    return formatGivenString(formatSettingsManager.getTimeFormat(), date);
  }

  /**
   * Formats the time of the date in the medium style of the locale.
   */
  public String formatTimeMedium(final Date date)
  {
    final DateFormat format =
        DateFormat.getTimeInstance(DateFormat.MEDIUM, getLocale());
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  /**
   * Formats the date with the given {@link SimpleDateFormat} pattern.
   */
  public String formatGivenString(final String pattern, final Date date)
  {
    final SimpleDateFormat format = new SimpleDateFormat(pattern, getLocale());
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  private Locale getLocale()
  {
    return localeManager.getLocale(AuthenticatedUserThreadLocal.get());
  }
}
