/*
 * Splits an argument specification into Argument values by scanning for double-quoted segments;
 * text outside quotes, commas included, is skipped. The scan position currentIndex is shared and
 * advanced by both parse and parseArgument, so each instance serves exactly one parse started
 * through the static entry point.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class SimpleArgumentParser
{
  private final String specification;

  private final int length;

  private int currentIndex;

  // --- construction --------------------------------------------------------

  private SimpleArgumentParser(final String specification)
  {
    this.specification = specification;
    this.length = specification.length();
  }

  // --- parse ---------------------------------------------------------------

  public static final List<Argument> parse(final String specification)
  {
    final SimpleArgumentParser parser = new SimpleArgumentParser(specification);
    return parser.parse();
  }

  @SuppressFBWarnings(value = "SF_SWITCH_NO_DEFAULT")
  private List<Argument> parse()
  {
    final List<Argument> arguments = new ArrayList<Argument>();
    while (currentIndex < length)
    {
      final char currentChar = specification.charAt(currentIndex);
      switch (currentChar)
      {
        case '"':
        {
          // The index moves past the opening quote before parseArgument runs. On return it rests
          // on the closing quote, which the increment below then steps over.
          final Argument argument = parseArgument(++currentIndex);
          arguments.add(argument);
          break;
        }
      }
      currentIndex++;
    }
    // A non-blank specification with no quoted segment becomes two arguments, an empty one and the
    // whole text. Arguments then falls back to its default at index 0 and sees the raw text at
    // index 1; for example, yyyy gives ["", "yyyy"].
    if (arguments.isEmpty() && StringUtils.isNotBlank(this.specification))
    {
      final Argument argument1 = Argument.create("");
      arguments.add(argument1);
      final Argument argument2 = Argument.create(this.specification);
      arguments.add(argument2);
    }

    return arguments;
  }

  private Argument parseArgument(final int start)
  {
    char lastChar = ' ';

    while (currentIndex < length)
    {
      final char currentChar = specification.charAt(currentIndex);
      switch (currentChar)
      {
        case '"':
        {
          // A quote preceded by a backslash does not end the argument, and the backslash stays in
          // the returned text. An unterminated quote runs to the end and reaches the exception
          // below.
          if (lastChar != '\\')
          {
            final String argumentSpecification =
                specification.substring(start, currentIndex);
            final Argument argument = Argument.create(argumentSpecification);
            return argument;
          }
          break;
        }
      }
      lastChar = currentChar;
      currentIndex++;
    }

    throw new IllegalArgumentException(
        "Cannot parse argument in specification '" + specification
            + "' starting at " + start + ".");
  }
}
