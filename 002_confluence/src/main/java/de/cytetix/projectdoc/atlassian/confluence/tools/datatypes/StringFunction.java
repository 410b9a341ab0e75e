package de.cytetix.projectdoc.atlassian.confluence.tools.datatypes;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts strings to easier readable text.
 */
public final class StringFunction
{
  /**
   * Private constructor as this class follows the <i>utility class</i> pattern.
   */
  private StringFunction()
  {
    // empty
  }

  /**
   * Transforms a strings camel case notation to a more readable version using
   * space to separate tokens.
   *
   * @param input
   *          the string to transform.
   * @return a more readable version of the given string.
   */
  public static String uncamelcase(CharSequence input)
  {
    // Null and empty input are returned as they are: null stays null, "" stays "".
    if (StringUtils.isEmpty(input))
    {
      return Objects.toString(input, null);
    }

    final int length = input.length();
    // The eight extra chars leave room for a few inserted spaces before the buffer must grow.
    final StringBuilder buffer = new StringBuilder(length + 8);

    // Starting with a space means a leading capital gets no space in front of it.
    char lastChar = ' ';
    for (int i = 0; i < length; i++)
    {
      final char character = input.charAt(i);

      // A space goes before each upper-case char not preceded by whitespace, so "getPageId"
      // becomes "get Page Id" and "ABC" becomes "A B C".
      if (!Character.isWhitespace(lastChar) && Character.isUpperCase(character))
      {
        buffer.append(' ');
      }

      buffer.append(character);

      lastChar = character;
    }

    return buffer.toString();
  }
}
