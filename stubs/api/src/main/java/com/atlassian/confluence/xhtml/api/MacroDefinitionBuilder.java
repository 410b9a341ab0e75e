/* Stand-in for Confluence's MacroDefinitionBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the parts of a {@link MacroDefinition}.
 */
public class MacroDefinitionBuilder
{
  // ********************************* Fields *********************************

  private final String name;
  private final Map<String, String> parameters = new LinkedHashMap<>();
  private MacroBody body;
  private MacroId macroId;

  // ****************************** Initialization ****************************

  MacroDefinitionBuilder(final String name)
  {
    this.name = name;
  }

  // ********************************* Methods ********************************

  public MacroDefinitionBuilder withMacroId(final MacroId macroId)
  {
    this.macroId = macroId;
    return this;
  }

  public MacroDefinitionBuilder withMacroBody(final MacroBody body)
  {
    this.body = body;
    return this;
  }

  public MacroDefinitionBuilder withParameter(final String name, final String value)
  {
    parameters.put(name, value);
    return this;
  }

  public MacroDefinition build()
  {
    return new MacroDefinition(name, parameters, body, macroId);
  }
}
