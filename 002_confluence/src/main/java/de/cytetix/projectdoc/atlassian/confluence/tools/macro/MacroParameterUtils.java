package de.cytetix.projectdoc.atlassian.confluence.tools.macro;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for handling macro parameters.
 */
public final class MacroParameterUtils
{
  // ****************************** Initializer *******************************

  private MacroParameterUtils()
  {
    // prevent instantiation.
  }

  // ********************************* Methods ********************************

  /**
   * Base64-encodes the values for the parameters of the map parameters with the
   * given names.
   *
   * @param parameters
   *          the map with the parameters, or {@code null}.
   * @param paramNames
   *          the names of the parameters to encode.
   */
  public static void base64Encode(final Map<String, String> parameters,
      final String... paramNames)
  {
    // A null map is ignored; names missing from the map yield null values, which are skipped, so
    // no absent key is ever added.
    if (parameters != null)
    {
      for (final String paramName : paramNames)
      {
        final String paramValue = parameters.get(paramName);
        final String sanitizedValue = base64Encode(paramValue);
        if (sanitizedValue != null)
        {
          parameters.put(paramName, sanitizedValue);
        }
      }
    }
  }

  /**
   * Base64-encodes the given string.
   *
   * @param value
   *          the string to encode. If {@code null}, the value will be returned
   *          as is.
   *
   * @return the encoded string.
   */
  public static String base64Encode(final String value)
  {
    if (value == null)
    {
      return value;
    }

    try
    {
      // The URL-safe alphabet is used so the encoded value contains neither '+' nor '/', both of
      // which escape treats specially or which may clash in parameter text.
      return Base64.getUrlEncoder()
          .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
    catch (final IllegalArgumentException e)
    {
      return value;
    }
  }

  /**
   * Base64-decodes the given string.
   *
   * @param charset
   *          the value character set if the value has been base64-encoded
   *          before.
   * @param value
   *          the string to decod. If {@code null}, the value will be returned
   *          as is.
   *
   * @return the decoded string.
   */
  public static String base64Decode(final Charset charset, final String value)
  {
    if (value == null)
    {
      return value;
    }

    try
    {
      // The decoded bytes are always read as UTF-8, matching base64Encode, while the charset only
      // governs how the encoded text is turned into bytes; input that is not valid Base64 is
      // returned unchanged.
      return new String(Base64.getUrlDecoder().decode(value.getBytes(charset)),
          StandardCharsets.UTF_8);
    }
    catch (final IllegalArgumentException e)
    {
      return value;
    }
  }

  /**
   * Transforms the values for the parameters of the map parameters with the
   * given names to be valid parameter values for macros.
   *
   * @param parameters
   *          the map with the parameters, or {@code null}.
   * @param paramNames
   *          the names of the parameters to sanitize.
   */
  @SuppressFBWarnings("ES_COMPARING_STRINGS_WITH_EQ")
  public static void sanitize(final Map<String, String> parameters,
      final String... paramNames)
  {
    if (parameters != null)
    {
      for (final String paramName : paramNames)
      {
        final String paramValue = parameters.get(paramName);
        final String sanitizedValue = sanitize(paramValue);
        // Reference comparison is intended here: escape and validate return the very same instance
        // when nothing changed, so the map is written only when sanitizing produced a new string.
        if (sanitizedValue != null && sanitizedValue != paramValue)
        {
          parameters.put(paramName, sanitizedValue);
        }
      }
    }
  }

  /**
   * Sanitizes the given parameter value to be valid within a Confluence macro.
   * <p>
   * This includes escaping the parameter:
   * </p>
   *
   * <ul>
   * <li>{@code {}</li>
   * <li>{@code []}</li>
   * <li>{@code ()}</li>
   * <li>{@code $}</li>
   * </ul>
   * <p>
   * In addition, any other curly brace that might look like a dolar
   * placeholders will be escaped to break up the evaluation.
   * </p>
   *
   * @param parameterValue
   *          the parameter value to sanitize.
   *
   * @return the sanitized value.
   */
  public static String sanitize(final String parameterValue)
  {
    return validate(escape(parameterValue));
  }

  private static String validate(final String value)
  {
    if (StringUtils.isBlank(value))
    {
      return value;
    }
    // Blank values skip this step, so a value consisting only of whitespace is returned as given.
    return ensureThatEveryCurlyBraceIsPrecededByADollar(value);
  }

  private static String ensureThatEveryCurlyBraceIsPrecededByADollar(
      final String value)
  {
    final StringBuilder buffer = new StringBuilder(value.length() + 8);
    final int length = value.length();
    for (int i = 0; i < length; i++)
    {
      final char c = value.charAt(i);
      // A backslash directly before '{' gets a '$' in front unless it follows a '$' or a letter;
      // for example "\{x}" becomes "$\{x}", while "a\{x}" stays as is.
      if (c == '\\' && i + 1 < length && value.charAt(i + 1) == '{'
          && (i == 0 || !isValid(value.charAt(i - 1))))
      {
        buffer.append("$\\"); // NOSONAR
      }
      else
      {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  private static boolean isValid(final char c)
  {
    return c == '$' || Character.isAlphabetic(c);
  }

  /**
   * Escapes the given parameter value to be valid within a Confluence macro.
   * Escaping includes the parameter:
   * <ul>
   * <li>{@code {}</li>
   * <li>{@code []}</li>
   * <li>{@code ()}</li>
   * <li>{@code $}</li>
   * </ul>
   *
   * @param parameterValue
   *          the parameter value to escape.
   *
   * @return the escaped value.
   */
  public static String escape(final String parameterValue)
  {
    if (StringUtils.isNotBlank(parameterValue))
    {
      // Scanning from the end finds the last special character that is not yet escaped; if none
      // exists the original instance is returned, which the map sanitizer relies on.
      for (int i = parameterValue.length() - 1; i >= 0; i--)
      {
        final char c = parameterValue.charAt(i);
        if (isEscapeRequiredFor(c) && !escaped(parameterValue, i))
        {
          return doEscape(parameterValue, i);
        }
      }
    }
    return parameterValue;
  }

  private static String doEscape(final String parameterValue,
      final int startPosition)
  {
    final StringBuilder buffer = new StringBuilder(parameterValue.length() + 16);
    // Only the part before the found position is rewritten; everything from the found character
    // onwards is copied unchanged after one inserted backslash.
    final int max = startPosition;
    for (int i = 0; i < max; i++)
    {
      final char c = parameterValue.charAt(i);
      if (isEscapeRequiredFor(c))
      {
        if (!escaped(parameterValue, i))
        {
          buffer.append('\\');
        }
        else
        {
          // An already escaped special character is copied as is, without a second backslash.
        }
      }
      buffer.append(c);
    }
    buffer.append("\\");
    buffer.append(parameterValue.substring(startPosition));
    return buffer.toString();
  }

  private static boolean isEscapeRequiredFor(final char c)
  {
    return c == '{' || c == '}' || c == '[' || c == ']' || c == '(' || c == ')'
        || c == '$' || c == '^' || c == '#' || c == '+' || c == '-' || c == '='
        || c == '~' || c == '|' || c == '<' || c == '>';
  }

  private static boolean escaped(final String parameterValue,
      final int position)
  {
    if (position >= 1)
    {
      // Only the single preceding character is checked, so a backslash that is itself escaped
      // still counts as escaping the next character.
      return parameterValue.charAt(position - 1) == '\\';
    }
    return false;
  }

  /**
   * Removes any escape characters for the given parameter value to be valid
   * within a Confluence macro.
   *
   * @param parameterValue
   *          the parameter value to unescape.
   * @return the unescaped value.
   */
  public static String unescape(final String parameterValue)
  {
    if (StringUtils.isNotBlank(parameterValue))
    {
      // Scanning from the end finds the last escaped special character; without any such character
      // the input is returned as given.
      for (int i = parameterValue.length() - 1; i >= 0; i--)
      {
        final char c = parameterValue.charAt(i);
        if (isEscapeRequiredFor(c) && escaped(parameterValue, i))
        {
          return doUnescape(parameterValue, i);
        }
      }
    }
    return parameterValue;
  }

  private static String doUnescape(final String parameterValue,
      final int startPosition)
  {
    final StringBuilder buffer = new StringBuilder(parameterValue.length() + 16);
    // Copying stops one before the found position, so the backslash that escapes that character is
    // not copied and the character itself is taken from the remainder.
    final int max = startPosition - 1;
    for (int i = 0; i < max; i++)
    {
      final char c = parameterValue.charAt(i);
      if (isEscapeRequiredFor(c) && escaped(parameterValue, i))
      {
        // Removes the backslash already placed in the buffer right before an escaped special
        // character.
        final int length = buffer.length() - 1;
        buffer.setLength(length);
      }
      buffer.append(c);
    }
    buffer.append(parameterValue.substring(startPosition));
    return buffer.toString();
  }

  /**
   * Sanitizes the given macro definition to use valid macro parameters.
   *
   * @param charset
   *          the value character set if the value has been base64-encoded.
   * @param base64MacroDefinition
   *          the base64-encoded macro definition.
   * @return the sanitized base64-encoded macro definition.
   */
  public static String sanitizeMacro(final Charset charset,
      final String base64MacroDefinition)
  {
    if (StringUtils.isBlank(base64MacroDefinition))
    {
      return base64MacroDefinition;
    }

    final String macro = base64Decode(charset, base64MacroDefinition);
    // The decoded text must start with '{' and have at least three characters, so that stripping
    // the outer braces leaves a non-empty body; otherwise the input is returned unchanged.
    if (macro.charAt(0) != '{' || macro.length() < 3)
    {
      return base64MacroDefinition;
    }

    final String macroContent = macro.substring(1, macro.length() - 1);
    // Only definitions containing a nested '{' in their body are rewritten.
    if (macroContent.indexOf('{') == -1)
    {
      return base64MacroDefinition;
    }

    final int startIndex = macroContent.indexOf(':');
    if (startIndex == -1)
    {
      return base64MacroDefinition;
    }

    final String prefix = macroContent.substring(0, startIndex);
    // Only macros whose name before the first ':' starts with "projectdoc-" are rewritten; all
    // others are returned as received.
    if (!prefix.startsWith("projectdoc-"))
    {
      return base64MacroDefinition;
    }

    final StringBuilder buffer = new StringBuilder(
        base64MacroDefinition.length() + 32);
    buffer.append('{').append(prefix);

    final char splitChar = '|'; // NOSONAR
    final String[] assignments = Utils
        .splitByChar(macroContent.substring(startIndex), splitChar);
    // The parameters are split on '|' starting at the ':' itself, so the first assignment id
    // begins with ':'.
    if (assignments.length > 0) // NOSONAR
    {
      for (final String element : assignments)
      {
        final Utils.Assignment assignment = Utils.splitAssignment(element);

        final String rawValue = assignment.getValue();
        // Because the buffer already holds '{' and the prefix, its length is always greater than
        // one here, so every blank value leads to an escaped bare id without '='.
        if (!StringUtils.isNotBlank(rawValue) && buffer.length() > 1)
        {
          buffer.append(MacroParameterUtils.escape(assignment.getId()))
              .append(splitChar);
        }
        else // NOSONAR
        {
          final String value = MacroParameterUtils.escape(rawValue);
          buffer.append(assignment.getId()).append('=').append(value)
              .append(splitChar);
        }
      }
      // Drops the trailing '|' appended after the last assignment.
      buffer.setLength(buffer.length() - 1);
    }

    buffer.append('}');

    final String escapedMacroContent = buffer.toString();
    // The rewritten definition is returned encoded with the URL-safe alphabet, whatever charset
    // the input was read with.
    return MacroParameterUtils.base64Encode(escapedMacroContent);
  }
}
