/* Stand-in for Confluence's MacroDefinitionDeserializer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a macro definition sent by the editor. The host's editor sends storage format, so a
 * serialized macro is one <code>ac:structured-macro</code> element.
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
}
