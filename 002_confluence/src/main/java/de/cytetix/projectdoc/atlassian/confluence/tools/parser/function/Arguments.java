/*
 * Holds the ordered argument list that SimpleArgumentParser builds from a specification string,
 * and gives indexed access with a fallback for missing or blank values.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Arguments
{
  // --- members -------------------------------------------------------------

  private final List<Argument> arguments;

  // --- construction --------------------------------------------------------

  private Arguments(final List<Argument> arguments)
  {
    this.arguments = arguments;
  }

  public static final Arguments fromArguments(final String specification)
  {
    final List<Argument> arguments = SimpleArgumentParser.parse(specification);

    return new Arguments(arguments);
  }

  // --- miscellaneous -------------------------------------------------------

  public int argumentCount()
  {
    return arguments.size();
  }

  public Argument argument(final int index)
  {
    return arguments.get(index);
  }

  /**
   * Returns the argument text at index, or defaultValue when the index is past the end, the entry
   * is null, or its text is empty or whitespace only. The index must not be negative, as List.get
   * then throws.
   */
  public String argumentAsString(final int index, final String defaultValue)
  {
    if (index < argumentCount())
    {
      final Argument argument = arguments.get(index);
      if (argument != null)
      {
        final String stringValue = argument.toString();
        if (StringUtils.isNotBlank(stringValue))
        {
          return stringValue;
        }
      }
    }
    return defaultValue;
  }
}
