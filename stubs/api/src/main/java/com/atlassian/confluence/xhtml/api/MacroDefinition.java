/* Stand-in for Confluence's MacroDefinition (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.fugue.Option;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A macro as written in storage format: name, parameters, body, macro id and schema version.
 */
public class MacroDefinition
{
  // ********************************* Fields *********************************

  private final String name;
  private final Map<String, String> parameters;
  private MacroBody body;
  private final MacroId macroId;
  private int schemaVersion = 1;

  // ****************************** Initialization ****************************

  MacroDefinition(final String name, final Map<String, String> parameters,
      final MacroBody body, final MacroId macroId)
  {
    this.name = name;
    this.parameters = new LinkedHashMap<>(parameters);
    this.body = body;
    this.macroId = macroId;
  }

  public static MacroDefinitionBuilder builder(final String name)
  {
    return new MacroDefinitionBuilder(name);
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }

  public String getParameter(final String name)
  {
    return parameters.get(name);
  }

  public Map<String, String> getParameters()
  {
    return Collections.unmodifiableMap(parameters);
  }

  public void setParameter(final String name, final String value)
  {
    parameters.put(name, value);
  }

  /**
   * Sets the parameter to the string form of the value.
   */
  public void setTypedParameter(final String name, final Object value)
  {
    parameters.put(name, value != null ? String.valueOf(value) : null);
  }

  /**
   * Package-private in this stub; Confluence's MacroDefinition offers getBody publicly.
   */
  MacroBody getBody()
  {
    return body;
  }

  public void setBody(final MacroBody body)
  {
    this.body = body;
  }

  /**
   * @return the text of the body, an empty string for a macro without body.
   */
  public String getBodyText()
  {
    return body != null ? body.getBodyText() : "";
  }

  public Streamable getStorageBodyStream()
  {
    return body != null ? body.getStorageBodyStream() : Streamables.from("");
  }

  /**
   * Package-private in this stub; in Confluence the schema version can be read publicly.
   */
  int getSchemaVersion()
  {
    return schemaVersion;
  }

  public void setSchemaVersion(final int schemaVersion)
  {
    this.schemaVersion = schemaVersion;
  }

  public Optional<MacroId> getMacroIdentifier()
  {
    return Optional.ofNullable(macroId);
  }

  /**
   * The stand-in of fugue's Option offers no way to create an option, so the id is available
   * through {@link #getMacroIdentifier()} only.
   */
  @Deprecated
  public Option<MacroId> getMacroId()
  {
    throw new UnsupportedOperationException("Use getMacroIdentifier()");
  }

  @Override
  public String toString()
  {
    return name + parameters;
  }
}
