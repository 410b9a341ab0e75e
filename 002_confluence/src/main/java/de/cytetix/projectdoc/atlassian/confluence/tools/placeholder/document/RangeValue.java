/*
 * Splits text of the form [start TO end] into trimmed start and end arguments, with the shared
 * NONE instance standing for text that is no such range, and builds that form back from two
 * values.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

public class RangeValue
{
  // --- constants ------------------------------------------------------------

  public static final RangeValue NONE = new RangeValue(null, null);

  // --- members --------------------------------------------------------------

  private final String startArg;

  private final String endArg;

  // --- constructors ---------------------------------------------------------

  private RangeValue(String startArg, String endArg)
  {
    this.startArg = startArg;
    this.endArg = endArg;
  }

  // --- business -------------------------------------------------------------

  public static final RangeValue parse(final String value)
  {
    final int startIndex = value.indexOf('[');

    if (startIndex != -1)
    {
      final int endIndex = value.lastIndexOf(']');
      if (endIndex > startIndex)
      {
        final int to = value.indexOf(" TO ");
        // The separator must follow the opening bracket and leave at least one character before
        // the closing one; for "[1 TO 5]" the indices are 0, 2 and 7, giving start "1" and end
        // "5".
        if (to > startIndex && to + 4 < endIndex)
        {
          final String startArg = value.substring(startIndex + 1, to).trim();
          final String endArg = value.substring(to + 4, endIndex).trim();

          return new RangeValue(startArg, endArg);
        }
      }
    }

    return NONE;
  }

  public String getStartArg()
  {
    return startArg;
  }

  public String getEndArg()
  {
    return endArg;
  }

  public boolean isRange()
  {
    // Only NONE has a null start, since parse always passes substrings.
    return startArg != null;
  }

  public static String toString(final String startValue,
      final String endValue)
  {
    return '[' + startValue + " TO " + endValue + ']';
  }
}
