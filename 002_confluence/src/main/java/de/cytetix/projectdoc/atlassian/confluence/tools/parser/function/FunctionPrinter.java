/*
 * Builds the text form of a function call from a name and arguments, wrapping each argument in
 * double quotes.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public final class FunctionPrinter
{
  private FunctionPrinter()
  {
    // prevent instantiation.
  }

  public static String call(final String name, final String... args)
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append(name).append('(');
    if (args.length > 0)
    {
      for (final String arg : args)
      {
        buffer.append('"').append(arg).append('"');
        buffer.append(", ");
      }
      // Drops the trailing separator after the last argument, so name f with args a and b gives
      // f("a", "b").
      buffer.setLength(buffer.length() - 2);
    }
    buffer.append(')');

    return buffer.toString();
  }
}
