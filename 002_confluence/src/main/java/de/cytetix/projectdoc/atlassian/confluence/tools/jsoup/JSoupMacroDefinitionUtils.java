/*
 * Reads Confluence storage-format macro markup from a jsoup tree into MacroDefinition objects and
 * reads or rewrites single macro parameters in place. create takes the name and macro id from
 * attributes of an ac:structured-macro element, then fills one MacroDefinitionBuilder with the
 * body and the parameters before building it. Any other tag, or a blank name or id, yields null.
 * The parameter helpers match ac:parameter elements on their ac:name attribute.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionBuilder;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Utility methods to parse Confluence macro definitions in jsoup DOM
 * structures.
 * 
 */
public final class JSoupMacroDefinitionUtils
{
  // ****************************** Constructors ******************************

  private JSoupMacroDefinitionUtils()
  {
    // prevent instantiation. Static use only.
  }

  // ****************************** Methods ***********************************

  @Nullable
  public static MacroDefinition create(Element macroElement)
  {
    // parseMacroName gives null for any other tag and an empty string when ac:name is missing, so
    // isBlank covers both.
    final String macroName = parseMacroName(macroElement);
    if (StringUtils.isNotBlank(macroName))
    {
      return create(macroElement, macroName);
    }
    return null;
  }

  public static MacroDefinition create(Element macroElement, String macroName)
  {
    final MacroDefinitionBuilder builder = MacroDefinition.builder(macroName);

    final String macroIdString = parseMacroId(macroElement);
    // A missing or blank macro id aborts the whole definition with null even though a name was
    // found.
    if (StringUtils.isBlank(macroIdString))
    {
      return null;
    }

    final MacroId macroId = MacroId.fromString(macroIdString);
    builder.withMacroId(macroId);

    parseMacroBody(macroElement, builder);

    parseMacroParameters(macroElement, builder);

    final MacroDefinition macroDefinition = builder.build();
    return macroDefinition;
  }

  private static void parseMacroBody(Element macroElement,
      MacroDefinitionBuilder builder)
  {
    // The plain-text body is searched among all descendants and the first match in document order
    // is taken, so one inside a nested macro can be picked; the rich-text body is looked up
    // through getChildElementsByTag instead.
    final Element plainTextBodyElement =
        macroElement.getElementsByTag("ac:plain-text-body").first();
    if (plainTextBodyElement != null)
    {
      final String plainTextBodyString = plainTextBodyElement.html();
      builder.withMacroBody(new PlainTextMacroBody(plainTextBodyString));
    }

    final Element richTextBodyElement =
        JSoupUtils.getChildElementsByTag(macroElement, "ac:rich-text-body")
            .first();
    // When both bodies are present withMacroBody is called twice, the rich-text one last.
    if (richTextBodyElement != null)
    {
      final String richTextBodyString = richTextBodyElement.html();
      builder.withMacroBody(
          RichTextMacroBody.withStorage(Streamables.from(richTextBodyString)));
    }
  }

  private static void parseMacroParameters(Element macroElement,
      MacroDefinitionBuilder builder)
  {
    final Elements parameterElements =
        JSoupUtils.getChildElementsByTag(macroElement, "ac:parameter");
    for (final Element parameterElement : parameterElements)
    {
      final String parameterName = parameterElement.attr("ac:name");
      // The value is the inner HTML, so markup inside a parameter passes through; each duplicate
      // name is handed to the builder in document order, and a parameter without ac:name goes in
      // with an empty name.
      final String parameterValue = parameterElement.html();
      builder.withParameter(parameterName, parameterValue);
    }
  }

  @Nullable
  public static String parseMacroName(final Element macroElement)
  {
    return parseMacroAttribute(macroElement, "ac:name");
  }

  @Nullable
  public static String parseMacroId(final Element macroElement)
  {
    return parseMacroAttribute(macroElement, "ac:macro-id");
  }

  @Nullable
  private static String parseMacroAttribute(final Element macroElement,
      String attributeName)
  {
    // For a structured macro a missing attribute gives an empty string, so null means only that
    // the tag did not match.
    final String elementTagName = macroElement.tagName();
    if (elementTagName.equals("ac:structured-macro"))
    {
      final String macroName = macroElement.attr(attributeName);
      return macroName;
    }
    return null;
  }

  /**
   * @return {@code null} if and only if the macro element has no
   *         parameter with the specified {@code paramName}.
   */
  @Nullable
  public static String getMacroParameter(final Element macroElement,
      final String paramName)
  {
    final Elements parameterElements =
        JSoupUtils.getChildElementsByTag(macroElement, "ac:parameter");
    for (final Element parameterElement : parameterElements)
    {
      final String parameterName = parameterElement.attr("ac:name");
      // The first parameter with the name wins; a present but empty parameter gives an empty
      // string, not null.
      if (paramName.equals(parameterName))
      {
        final String parameterValue = parameterElement.html();
        return parameterValue;
      }
    }
    return null;
  }

  /**
   * Sets the value of a macro parameter.
   * 
   * @param macroElement the element that represents the macro.
   * @param paramName the name of the parameter to set.
   * @param paramValue the value to use for the macro parameter.
   */
  public static void setMacroParameter(Element macroElement, String paramName,
      String paramValue)
  {
    final Elements parameterElements =
        JSoupUtils.getChildElementsByTag(macroElement, "ac:parameter");
    for (final Element parameterElement : parameterElements)
    {
      final String parameterName = parameterElement.attr("ac:name");
      // Every parameter with the name is updated; text replaces its children with the value as
      // escaped text, and nothing is added when none matches.
      if (paramName.equals(parameterName))
      {
        parameterElement.text(paramValue);
      }
    }
  }
}
