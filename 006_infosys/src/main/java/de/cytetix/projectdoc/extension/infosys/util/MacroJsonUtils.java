/*
 * Builds macro definitions as JSON text of the form {"name":…, "params":{…}, "body":…} by
 * appending strings, with every name and value passed through escape. The variants that take a
 * systemId always write "system-id" as the first parameter; the map-only variants write just the
 * map's entries. Parameters follow the map's iteration order. The map-based variants leave out the
 * body key when the body is null, while the three-string variant always writes it.
 */
package de.cytetix.projectdoc.extension.infosys.util;

import java.util.Map;
import java.util.Set;

/**
 * Utility class that creates JSON macro definitions as return values for
 * autoconvertUrl macros.
 */
public class MacroJsonUtils
{
  // ********************************* Constructors ************************************************

  private MacroJsonUtils()
  {
    // Avoid instantiation of this class.
  }

  // ********************************* Methods *****************************************************

  public static String createJson(final String macroName,
      final String systemId, final String bodyElement)
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("{\"name\":\"").append(escape(macroName)).append("\"");
    buffer.append(", \"params\":{\"").append("system-id").append("\":\"")
        .append(escape(systemId)).append("\"}");
    // The body key is written even when bodyElement is null; escape then returns null and
    // StringBuilder appends the text null between the quotes.
    buffer.append(", \"body\":\"").append(escape(bodyElement)).append("\"}");
    return buffer.toString();
  }

  public static String createJson(final String macroName,
      final String systemId, final String name, final String value)
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("{\"name\":\"").append(escape(macroName)).append("\"");
    // Exactly one parameter is added after system-id, giving for instance {"name":"m",
    // "params":{"system-id":"s","k":"v"}}.
    buffer.append(", \"params\":{\"").append("system-id").append("\":\"")
        .append(escape(systemId)).append("\",\"").append(escape(name))
        .append("\":\"").append(escape(value)).append("\"}}");
    return buffer.toString();
  }

  public static String createJson(final String macroName,
      final String systemId, final Map<String, String> params,
      final String body)
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("{\"name\":\"").append(escape(macroName)).append("\"");
    buffer.append(", \"params\":{\"").append("system-id").append("\":\"")
        .append(escape(systemId)).append("\"");
    // Each entry is prefixed with a comma because system-id has already opened the parameter list,
    // so no trailing separator has to be removed.
    for (final Map.Entry<String, String> entry : params.entrySet())
    {
      buffer.append(",\"").append(escape(entry.getKey())).append("\":\"")
          .append(escape(entry.getValue())).append("\"");
    }
    if (body != null)
    {
      // The closing brace of params comes first, then the body key and the closing brace of the
      // whole object.
      buffer.append("}, \"body\":\"").append(escape(body)).append("\"}");
    }
    else
    {
      buffer.append("}}");
    }
    return buffer.toString();
  }

  public static String createJson(final String macroName,
      final Map<String, String> params)
  {
    // Passing a null body makes the result end with "}}" and carry no body key.
    return createJson(macroName, params, null);
  }

  public static String createJson(final String macroName,
      final Map<String, String> params, final String body)
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("{\"name\":\"").append(escape(macroName)).append("\"");

    final Set<Map.Entry<String, String>> entries = params.entrySet();
    // An empty map skips the loop and trimming, giving "params": {} followed by the closing brace.
    buffer.append(", \"params\": {");
    if (!entries.isEmpty())
    {
      for (final Map.Entry<String, String> entry : entries)
      {
        // Every entry ends with a comma and newline; with one entry a→1 the buffer ends in
        // "a":"1",\n before the trim below.
        buffer.append("\"").append(escape(entry.getKey())).append("\":\"")
            .append(escape(entry.getValue())).append("\",\n");
      }
      // Dropping the last two characters removes the comma and newline after the final entry,
      // leaving "a":"1".
      buffer.setLength(buffer.length() - 2);
    }
    if (body != null)
    {
      buffer.append("}, \"body\":\"").append(escape(body)).append("\"}");
    }
    else
    {
      buffer.append("}}");
    }
    return buffer.toString();
  }

  private static String escape(final String value)
  {
    // A null value yields null, which the callers' StringBuilder.append turns into the four
    // characters null inside the quotes.
    if (value == null)
    {
      return null;
    }
    final StringBuilder out = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      final char c = value.charAt(i);
      switch (c)
      {
        case '"':
          out.append("\\\"");
          break;
        case '\\':
          out.append("\\\\");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\t':
          out.append("\\t");
          break;
        default:
          if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028'
              || c == '\u2029')
          {
            out.append(String.format("\\u%04x", (int) c));
          }
          else
          {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

}
