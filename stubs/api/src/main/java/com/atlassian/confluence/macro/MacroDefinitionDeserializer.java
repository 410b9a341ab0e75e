/* Stand-in for Confluence's MacroDefinitionDeserializer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionBuilder;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads a macro definition sent by the editor: the URL-safe Base64 of wiki markup
 * <code>{name:key=value|key=value}</code> (a backslash escapes the next character, an unescaped
 * <code>}</code> ends the macro), or one <code>ac:structured-macro</code> element in storage
 * format.
 */
public class MacroDefinitionDeserializer
{
  private final XhtmlContent xhtmlContent;

  public MacroDefinitionDeserializer(final XhtmlContent xhtmlContent)
  {
    this.xhtmlContent = xhtmlContent;
  }

  /**
   * @return the definition of the (outermost) macro.
   * @throws IllegalArgumentException if the text holds no macro.
   */
  public MacroDefinition deserialize(final String serializedMacro)
  {
    final String markup = decode(serializedMacro);
    if (markup.startsWith("{"))
    {
      return fromMarkup(markup);
    }
    final List<MacroDefinition> definitions = new ArrayList<>();
    try
    {
      xhtmlContent.handleMacroDefinitions(serializedMacro, null, definitions::add,
          MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    }
    catch (final XhtmlException e)
    {
      throw new IllegalArgumentException("Cannot read macro: " + serializedMacro, e);
    }
    if (definitions.isEmpty())
    {
      throw new IllegalArgumentException("No macro in: " + serializedMacro);
    }
    return definitions.get(0);
  }

  private static String decode(final String text)
  {
    try
    {
      return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }
    catch (final IllegalArgumentException e)
    {
      return "";
    }
  }

  /**
   * Splits the markup at the unescaped separators (the first <code>:</code>, each <code>|</code>)
   * up to the first unescaped <code>}</code>; a parameter without <code>=</code> is the default
   * parameter (name "").
   */
  private static MacroDefinition fromMarkup(final String markup)
  {
    final List<String> parts = new ArrayList<>();
    int start = 1;
    int i = 1;
    for (; i < markup.length() && markup.charAt(i) != '}'; i++)
    {
      final char c = markup.charAt(i);
      if (c == '\\')
      {
        i++;
      }
      else if (c == '|' || c == ':' && parts.isEmpty())
      {
        parts.add(markup.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(markup.substring(start, Math.min(i, markup.length())));
    final MacroDefinitionBuilder builder = MacroDefinition.builder(parts.get(0));
    for (final String part : parts.subList(1, parts.size()))
    {
      int equals = 0;
      while (equals < part.length() && part.charAt(equals) != '=')
      {
        equals += part.charAt(equals) == '\\' ? 2 : 1;
      }
      builder.withParameter(equals < part.length() ? unescape(part.substring(0, equals)) : "",
          unescape(equals < part.length() ? part.substring(equals + 1) : part));
    }
    return builder.build();
  }

  private static String unescape(final String text)
  {
    return text.replaceAll("\\\\(.)", "$1");
  }
}
