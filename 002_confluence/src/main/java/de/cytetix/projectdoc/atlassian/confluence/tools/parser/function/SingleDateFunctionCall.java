/*
 * Evaluates a named date function, such as now or startOfMonth, against the context's current
 * time, then applies an optional increment and formats the result. create checks the name and
 * reads up to two quoted arguments: a DateTimeFormatter pattern, defaulting to yyyyMMdd, and an
 * increment pattern, defaulting to empty, which goes to Increment.fromString. execute anchors the
 * date through DateTimeUtils, shifts it with the increment, and returns both the date and its
 * formatted text.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.DateTimeUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SingleDateFunctionCall implements Call
{
  private static final String NOW = "now";

  private static final String START_OF_DAY = "startOfDay";

  private static final String END_OF_DAY = "endOfDay";

  private static final String START_OF_WEEK = "startOfWeek";

  private static final String END_OF_WEEK = "endOfWeek";

  private static final String START_OF_MONTH = "startOfMonth";

  private static final String END_OF_MONTH = "endOfMonth";

  private static final String START_OF_YEAR = "startOfYear";

  private static final String END_OF_YEAR = "endOfYear";

  // --- members -------------------------------------------------------------

  private static final Set<String> SUPPORTED_NAMES;
  /**
   * This set must list exactly the names calcDateTime switches on. A name added to only one of
   * them either is rejected by create or reaches the IllegalStateException in calcDateTime.
   */
  static
  {
    final Set<String> set = new HashSet<String>();

    // Current
    set.add(NOW);

    // Day
    set.add(START_OF_DAY);
    set.add(END_OF_DAY);

    // Week
    set.add(START_OF_WEEK);
    set.add(END_OF_WEEK);

    // Month
    set.add(START_OF_MONTH);
    set.add(END_OF_MONTH);

    // Year
    set.add(START_OF_YEAR);
    set.add(END_OF_YEAR);

    // Made unmodifiable because supportedNames hands out the set itself.
    SUPPORTED_NAMES = Collections.unmodifiableSet(set);
  }

  // --- members -------------------------------------------------------------

  private final String name;

  private final Increment increment;

  private final DateTimeFormatter format;

  // --- construction --------------------------------------------------------

  private SingleDateFunctionCall(final String name, final Increment increment,
      final DateTimeFormatter format)
  {
    this.name = name;
    this.increment = increment;
    this.format = format;
  }

  public static final SingleDateFunctionCall create(final String name,
      final String argumentSpecification) throws IllegalArgumentException
  {
    // Rejecting unknown names here means calcDateTime never sees a name outside its switch.
    if (!supports(name))
    {
      throw new IllegalArgumentException("Function '" + name
          + "' is not a date function. Valid function names are: "
          + Utils.toCommaCollection(SUPPORTED_NAMES));
    }

    final Arguments arguments = Arguments.fromArguments(argumentSpecification);

    // Index 0 is the first quoted argument. With no quotes in the specification,
    // SimpleArgumentParser puts an empty entry at index 0 and the raw text at index 1. So
    // startOfDay(dd) uses the default pattern and passes dd on as the increment pattern.
    final String datePattern = arguments.argumentAsString(0, "yyyyMMdd");
    // An invalid pattern makes ofPattern throw IllegalArgumentException here, when the call is
    // compiled rather than when it executes.
    final DateTimeFormatter format = DateTimeFormatter.ofPattern(datePattern);

    final String incrementPattern = arguments.argumentAsString(1, "");
    final Increment increment = Increment.fromString(incrementPattern);
    return new SingleDateFunctionCall(name, increment, format);
  }

  // --- execute -------------------------------------------------------------

  @Override
  public CallResult<ZonedDateTime> execute(final CallContext context)
  {
    final ZonedDateTime date = calcDateTime(context);
    // The increment is applied after anchoring, so it shifts the start or end of the period, not
    // the raw current time.
    final ZonedDateTime incDate = increment.apply(date);

    final String formattedDate = format.format(incDate);

    final CallResult<ZonedDateTime> result =
        CallResult.create(incDate, formattedDate);
    return result;
  }

  private ZonedDateTime calcDateTime(final CallContext context)
  {
    // Every name reads the same context time, so several calls executed with one
    // ImmutableCallContext agree on the instant.
    final ZonedDateTime date = context.getCurrentTime();

    switch (name)
    {
      case NOW:
        return date;
      case START_OF_DAY:
        return DateTimeUtils.toStartOfDay(date);
      case END_OF_DAY:
        return DateTimeUtils.toEndOfDay(date);
      case START_OF_WEEK:
        return DateTimeUtils.toStartOfWeek(date);
      case END_OF_WEEK:
        return DateTimeUtils.toEndOfWeek(date);
      case START_OF_MONTH:
        return DateTimeUtils.toStartOfMonth(date);
      case END_OF_MONTH:
        return DateTimeUtils.toEndOfMonth(date);
      case START_OF_YEAR:
        return DateTimeUtils.toStartOfYear(date);
      case END_OF_YEAR:
        return DateTimeUtils.toEndOfYear(date);
    }
    throw new IllegalStateException(
        "Unknown date function name should have been prevented eralier.");
  }

  // -- supports -------------------------------------------------------------

  public static final boolean supports(final String name)
  {
    return SUPPORTED_NAMES.contains(name);
  }

  // --- miscellaneous -------------------------------------------------------

  @SuppressFBWarnings(
      value = "MS_EXPOSE_REP",
      justification = "Set is unmodifiable")
  public static Collection<?> supportedNames()
  {
    return SUPPORTED_NAMES;
  }
}
