/*
 * Parses a comma-separated line specification into ranges and answers whether a line number falls
 * in any of them. For example, "2, 5-7" becomes a single-line matcher for 2 and a range 5 to 7,
 * with maxLine 7; matches(6) is true and matches(3) is false. A null specification matches every
 * line from 1 and sets maxLine to Integer.MAX_VALUE. Malformed parts throw NumberFormatException
 * from the constructor.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the string from the lines specification and provides check methods for
 * numbers.
 */
public class LineNumbersMatcher
{
  // ********************************* Fields *********************************

  private int maxLine = 0;

  /**
   * Order does not matter; matches answers true at the first matcher that accepts the line.
   */
  private final List<LineMatcher> lineMatchers = new ArrayList<LineMatcher>();

  // ****************************** Methods ***********************************

  public LineNumbersMatcher(final String linesPattern)
    throws NumberFormatException
  {
    // An empty string is not treated like null: split yields one empty part and fromString throws.
    // A trailing comma such as "1," is dropped by split, but "1,,2" throws.
    if (linesPattern == null)
    {
      lineMatchers.add(new LineMatcher(1, Integer.MAX_VALUE));
      this.maxLine = Integer.MAX_VALUE;
    }
    else
    {
      final String[] patterns = linesPattern.split(",");
      for (String pattern : patterns)
      {
        final LineMatcher matcher = LineMatcher.fromString(pattern);
        this.lineMatchers.add(matcher);
        // maxLine starts at 0 and keeps the largest bound; an open-ended range raises it to
        // Integer.MAX_VALUE.
        if (matcher.getMaxLine() > maxLine)
        {
          this.maxLine = matcher.getMaxLine();
        }
      }
    }
  }

  // ****************************** Inner Classes *****************************

  private static final class LineMatcher
  {
    // ********************************* Fields *********************************

    private final int from;

    /** Upper bound of the range; -1 marks a single line. */
    private final int to;

    // ****************************** Methods ***********************************

    private LineMatcher(final int from, final int to)
    {
      this.from = from;
      this.to = to;
    }

  
    private static LineMatcher fromString(final String pattern)
      throws NumberFormatException
    {
      // Since whitespace is deleted, "1 - 3" parses the same as "1-3".
      final String trimmedPattern = StringUtils.deleteWhitespace(pattern);
      if (StringUtils.isEmpty(trimmedPattern)) {
        throw new NumberFormatException("Only whitespaces instead of a range pattern.");
      }

      final int length = trimmedPattern.length();
      final int dashIndex = trimmedPattern.indexOf('-');
      if (dashIndex == 0)
      {
        if (length > 1)
        {
          final int lineNo = Integer.parseInt(trimmedPattern.substring(1));
          return new LineMatcher(1, lineNo);
        }
        else
        {
          throw new NumberFormatException("Cannot parse pattern '" + pattern
              + "'. No line number found.");
        }
      }
      else if (dashIndex == length - 1)
      {
        // A trailing dash means open-ended: "10-" gives 10 to Integer.MAX_VALUE.
        final int lineNo = Integer.parseInt(trimmedPattern.substring(0, dashIndex));
        return new LineMatcher(lineNo, Integer.MAX_VALUE);
      }
      else if (dashIndex == -1)
      {
        // A bare number such as "7" becomes from 7 with the single-line marker -1 as its upper
        // bound.
        final int lineNo = Integer.parseInt(trimmedPattern);
        return new LineMatcher(lineNo, -1);
      }
      else if (dashIndex > 0 && length - 1 >= dashIndex)
      {
        final String prefix = trimmedPattern.substring(0, dashIndex);
        final String suffix = trimmedPattern.substring(dashIndex + 1);
        final int lineNoStart = Integer.parseInt(prefix);
        final int lineNoEnd = Integer.parseInt(suffix);
        return new LineMatcher(lineNoStart, lineNoEnd);
      }
      else
      {
        throw new NumberFormatException("Cannot parse pattern '" + pattern
            + "'. No line number found.");
      }
    }

    private int getMaxLine()
    {
      // For a single line, the maximum is the line itself.
      return to != -1 ? to : from;
    }

    private boolean matches(final int lineNo)
    {
      // The range test fails for the -1 marker with any positive line, so the second clause covers
      // single lines.
      return (lineNo >= from && lineNo <= to) || (to == -1 && lineNo == from);
    }
  }

  public int getMaxLine()
  {
    return maxLine;
  }

  public boolean matches(final int lineNo)
  {
    for (final LineMatcher matcher : lineMatchers)
    {
      if (matcher.matches(lineNo))
      {
        return true;
      }
    }

    return false;
  }

}
