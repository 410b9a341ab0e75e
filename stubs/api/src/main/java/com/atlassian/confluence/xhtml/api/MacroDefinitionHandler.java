/* Stand-in for Confluence's MacroDefinitionHandler (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

/**
 * Receives the macro definitions found in storage format.
 */
public interface MacroDefinitionHandler
{
  void handle(MacroDefinition macroDefinition);
}
