package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import java.time.Duration;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;

import org.apache.commons.lang3.StringUtils;

/**
 * An amount of time added to a date, given as an ISO-8601 duration: "P1D" adds a day, "-P2W"
 * goes back two weeks, "PT3H" adds three hours.
 */
public final class Increment
{
  /**
   * Leaves the date unchanged.
   */
  private static final Increment NONE = new Increment(Period.ZERO);

  // --- members -------------------------------------------------------------

  private final TemporalAmount amount;

  // --- construction --------------------------------------------------------

  private Increment(final TemporalAmount amount)
  {
    this.amount = amount;
  }

  /**
   * A blank specification gives no increment. Specifications with a time part ("T") are read as
   * a duration, all others as a period of years, months, weeks and days.
   */
  public static Increment fromString(final String specification)
      throws IllegalArgumentException
  {
    if (StringUtils.isBlank(specification))
    {
      // One shared instance serves every blank specification.
      return NONE;
    }

    try
    {
      // The check ignores case because both parsers accept lowercase letters. A mix such as
      // 'P1MT2H' fails, since Duration takes days but no months or years; 'P1DT2H' is read as 26
      // hours.
      final TemporalAmount amount =
          StringUtils.containsIgnoreCase(specification, "T")
              ? Duration.parse(specification)
              : Period.parse(specification);
      return new Increment(amount);
    }
    catch (final DateTimeParseException e)
    {
      throw new IllegalArgumentException("Increment '" + specification
          + "' is no ISO-8601 duration such as 'P1D' or '-PT2H'.", e);
    }
  }

  // --- execute -------------------------------------------------------------

  public ZonedDateTime apply(final ZonedDateTime date)
  {
    // A Period adds calendar units and keeps the local time across a daylight-saving change. A
    // Duration adds exact elapsed time.
    return date.plus(amount);
  }

}
