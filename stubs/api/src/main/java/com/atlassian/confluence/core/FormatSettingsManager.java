/* Stand-in for Confluence's FormatSettingsManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * Holds the site's format patterns for dates, times and numbers, as
 * {@link java.text.SimpleDateFormat} and {@link java.text.DecimalFormat}
 * patterns.
 */
public class FormatSettingsManager
{
  // ********************************* Fields *********************************

  private final String dateFormat = "MMM dd, yyyy";

  /**
   * These patterns are fixed here; Confluence lets administrators change them.
   */
  private final String dateTimeFormat = "MMM dd, yyyy HH:mm";

  private final String timeFormat = "h:mm a";

  private final String longNumberFormat = "###############";

  private final String decimalNumberFormat = "###############.##########";

  // ********************************* Methods ********************************

  public String getDateFormat()
  {
    return dateFormat;
  }

  public String getDateTimeFormat()
  {
    return dateTimeFormat;
  }

  public String getTimeFormat()
  {
    return timeFormat;
  }

  public String getLongNumberFormat()
  {
    return longNumberFormat;
  }

  public String getDecimalNumberFormat()
  {
    return decimalNumberFormat;
  }
}
