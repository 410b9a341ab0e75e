/*
 * Computes sequence identifiers made of a prefix, a hyphen and a zero-padded number. The format
 * pattern gives the digit count, so pattern 5 builds a DecimalFormat of 00000, and the increment
 * value is added at each step. initValue starts a sequence from a prefix, increment advances an
 * existing identifier by its trailing digits, and the comparator orders identifiers part by part
 * so callers can keep the largest. The Factory creates functions from defaults, from explicit
 * arguments, or from the text form inc(format, increment) that toString produces.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.json.JsonIncrementFunctionSpecification;

import java.text.DecimalFormat;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Specifies a function that is used to calculate the next number in a sequence
 * based on its previous value.
 */
public final class IncrementFunction
{
  // ****************************** Constants *********************************

  private static final String SPECIFICATION_PREFIX = "inc(";

  private static final String SPECIFICATION_SUFFIX = ")";

  private static final String DEFAULT_SEPARATOR = "-";

  // ****************************** Instance members **************************

  private final String formatPattern;

  private final DecimalFormat format;

  private final int incrementValue;

  // ****************************** Constructors ******************************

  private IncrementFunction(final String formatPattern, final int incrementValue)
  {
    this.formatPattern = formatPattern;
    // The pattern must parse as a positive integer; it is a digit count, not a DecimalFormat
    // pattern itself.
    final int count = parseFormat(formatPattern);
    format = new DecimalFormat(StringUtils.repeat('0', count));

    // Values below 1 are rejected, so every step moves the sequence forward.
    if (incrementValue < 1)
    {
      throw new IllegalArgumentException(
          "Increment value must not be smaller than 1, but was:"
              + incrementValue);
    }
    this.incrementValue = incrementValue;
  }

  private int parseFormat(final String formatPattern)
  {
    try
    {
      final int counter = Integer.parseInt(formatPattern);
      if (counter < 1)
      {
        throw new IllegalArgumentException(
            "Format must be a number not smaller than 1, but was:"
                + formatPattern);
      }
      return counter;
    }
    catch (final NumberFormatException e)
    {
      throw new IllegalArgumentException(
          "Format must be a number, but was:" + formatPattern);
    }
  }

  public static final class Factory
  {
    /**
     * The defaults give five digits and a step of ten, so the first value for prefix ID is
     * ID-00010.
     */
    public static final String DEFAULT_FORMAT_PATTERN = "5";

    public static final int DEFAULT_INCREMENT_VALUE = 10;

    private final String defaultFormatPattern;

    private final int defaultIncrementValue;

    public Factory()
    {
      this(DEFAULT_FORMAT_PATTERN, DEFAULT_INCREMENT_VALUE);
    }

    public Factory(final String defaultFormatPattern,
        final int defaultIncrementValue)
    {
      this.defaultFormatPattern = defaultFormatPattern;
      this.defaultIncrementValue = defaultIncrementValue;
    }

    public IncrementFunction create(final String formatPattern,
        final int incrementValue)
    {
      final String actualFormatPattern =
          StringUtils.isNotBlank(formatPattern) ? formatPattern
              : defaultFormatPattern;
      // Zero means not given and selects the default; negative values reach the constructor and
      // are rejected there.
      final int actualIncrementValue =
          incrementValue == 0 ? defaultIncrementValue
              : incrementValue;
      return new IncrementFunction(actualFormatPattern, actualIncrementValue);
    }

    public IncrementFunction create()
    {
      return new IncrementFunction(defaultFormatPattern, defaultIncrementValue);
    }

    public IncrementFunction fromString(final String string)
        throws IllegalArgumentException
    {
      // A blank text yields a function with the factory defaults.
      if (StringUtils.isBlank(string))
      {
        return new IncrementFunction(defaultFormatPattern,
            defaultIncrementValue);
      }

      final String trimmedString = string.trim();

      if (!(trimmedString.startsWith(SPECIFICATION_PREFIX)
          && trimmedString.endsWith(SPECIFICATION_SUFFIX)))
      {
        throw new IllegalArgumentException(
            "Increment specification must be formatted like 'inc(....)': "
                + string);
      }

      String formatPattern = defaultFormatPattern;
      int incrementValue = defaultIncrementValue;

      // Arguments are split on commas with surrounding spaces, so inc(3, 5) gives format 3 and
      // step 5, while inc() keeps both defaults.
      final String argumentsString = trimmedString.substring(
          SPECIFICATION_PREFIX.length(),
          trimmedString.length() - SPECIFICATION_SUFFIX.length());
      if (StringUtils.isNotBlank(argumentsString))
      {
        final String[] argumentStrings = argumentsString.trim().split("\\s*,\\s*");
        if (argumentStrings.length > 0)
        {
          final int index = 0;
          formatPattern = argumentStrings[index];

          // DecimalFormat throws IllegalArgumentException for a malformed pattern here; the
          // constructor then further requires the pattern to be a positive integer.
          new DecimalFormat(formatPattern); // try to create to be sure it's legal

          incrementValue = parseIncrementValue(argumentStrings);
        }
      }

      return new IncrementFunction(formatPattern, incrementValue);
    }

    /**
     * A missing or non-numeric second argument falls back to the default step, so inc(4, x) gets
     * step 10 from a default factory.
     */
    private int parseIncrementValue(final String[] argumentStrings)
    {
      int incrementValue;
      if (argumentStrings.length > 1)
      {
        final int index = 1;
        final String value = argumentStrings[index];
        try
        {
          incrementValue = Integer.parseInt(value);
        }
        catch (final NumberFormatException e)
        {
          incrementValue = defaultIncrementValue;
        }
      }
      else
      {
        incrementValue = defaultIncrementValue;
      }
      return incrementValue;
    }
  }

  /**
   * Splits identifiers on hyphens and compares them part by part: numerically when both parts
   * parse as integers, otherwise as text. When all shared parts are equal, the identifier with
   * fewer parts sorts first. For example, A-9 against A-10 compares 9 with 10 and is smaller,
   * whereas plain text order would put it after.
   */
  private static final class IdComparator
      implements Comparator<String>
  {
    private static final IdComparator INSTANCE = new IdComparator();

    @Override
    public int compare(final String id1, final String id2)
    {
      final String[] parts1 = id1.split(DEFAULT_SEPARATOR);
      final String[] parts2 = id2.split(DEFAULT_SEPARATOR);

      final int count = Math.min(parts1.length, parts2.length);
      for (int i = 0; i < count; i++)
      {
        final int compared = compareParts(parts1[i], parts2[i]);
        if (compared != 0)
        {
          return compared;
        }
      }

      return parts1.length - parts2.length;
    }

    private int compareParts(final String idPart1, final String idPart2)
    {
      try
      {
        final int compared = compareAsInteger(idPart1, idPart2);
        return compared;
      }
      catch (final NumberFormatException e)
      {
        return idPart1.compareTo(idPart2);
      }
    }

    private int compareAsInteger(final String idPart1, final String idPart2)
        throws NumberFormatException
    {
      final int idInt1 = Integer.parseInt(idPart1);
      final int idInt2 = Integer.parseInt(idPart2);
      return idInt1 - idInt2;
    }
  }

  public IdComparator comparator()
  {
    return IdComparator.INSTANCE;
  }

  /**
   * Reads the trailing digits as a number, adds the step and formats the result to the fixed digit
   * count. The text before the last non-digit character is kept as the prefix and a hyphen is
   * appended, so PRJ-00020 with step 10 becomes PRJ-00030, and PRJ_00020 also becomes PRJ-00030.
   * An all-digit value returns only the number, so 42 gives 00052; an empty value gives 00010.
   */
  public String increment(final String propertyValue)
  {
    int value = 0;
    final int length = propertyValue.length();
    int i;
    for (i = length - 1; i >= 0; i--)
    {
      final char c = propertyValue.charAt(i);
      if (!Character.isDigit(c))
      {
        break;
      }

      final int digitValue =
          Character.digit(c, 10) * (int) (Math.pow(10, length - i - 1));
      value += digitValue;
    }

    final int incrementedValue = value + incrementValue;
    final String formattedValue = format.format(incrementedValue);

    if (i >= 0)
    {
      final String prefix = propertyValue.substring(0, i);
      final String newPropertyValue = prefix + DEFAULT_SEPARATOR + formattedValue;
      return newPropertyValue;
    }
    else
    {
      return formattedValue;
    }
  }

  /**
   * Appends a hyphen and the first value, which equals the step; prefix DOC with the defaults
   * gives DOC-00010.
   */
  public String initValue(final String propertyValue)
  {
    final String formattedValue = format.format(incrementValue);

    final String newPropertyValue = propertyValue + DEFAULT_SEPARATOR + formattedValue;
    return newPropertyValue;
  }

  public JsonIncrementFunctionSpecification toJson()
  {
    return new JsonIncrementFunctionSpecification(formatPattern,
        incrementValue);
  }

  @Override
  public String toString()
  {
    // Produces the inc(format, step) text that Factory.fromString reads back, for example inc(5,
    // 10).
    return SPECIFICATION_PREFIX + formatPattern + ", " + incrementValue
        + SPECIFICATION_SUFFIX;
  }
}
