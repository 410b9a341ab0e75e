/*
 * Computes calendar boundaries of a zoned date-time, keeping its zone: starts are midnight, ends
 * are one nanosecond before the next period starts, and weeks run Monday to Sunday.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class DateTimeUtils
{
  private DateTimeUtils()
  {
    // prevent instantiation
  }

  public static ZonedDateTime toStartOfDay(final ZonedDateTime date)
  {
    return date.toLocalDate().atStartOfDay(date.getZone());
  }

  public static ZonedDateTime toEndOfDay(final ZonedDateTime date)
  {
    return toStartOfDay(date).plusDays(1).minusNanos(1);
  }

  public static ZonedDateTime toStartOfWeek(final ZonedDateTime date)
  {
    // Day-of-week values run from 1 for Monday to 7 for Sunday; a Wednesday (3) moves back 2 days,
    // and toEndOfWeek moves it forward 7 - 3 = 4 days to Sunday 23:59:59.999999999.
    return toStartOfDay(date).minusDays(date.getDayOfWeek().getValue() - 1);
  }

  public static ZonedDateTime toEndOfWeek(final ZonedDateTime date)
  {
    return toEndOfDay(date).plusDays(7 - date.getDayOfWeek().getValue());
  }

  public static ZonedDateTime toStartOfMonth(final ZonedDateTime date)
  {
    return toStartOfDay(date).with(TemporalAdjusters.firstDayOfMonth());
  }

  public static ZonedDateTime toEndOfMonth(final ZonedDateTime date)
  {
    // The end-of-day time survives the adjuster, so the result is 23:59:59.999999999 on the
    // month's last day.
    return toEndOfDay(date).with(TemporalAdjusters.lastDayOfMonth());
  }

  public static ZonedDateTime toStartOfYear(final ZonedDateTime date)
  {
    return toStartOfDay(date).with(TemporalAdjusters.firstDayOfYear());
  }

  public static ZonedDateTime toEndOfYear(final ZonedDateTime date)
  {
    return toEndOfDay(date).with(TemporalAdjusters.lastDayOfYear());
  }
}
