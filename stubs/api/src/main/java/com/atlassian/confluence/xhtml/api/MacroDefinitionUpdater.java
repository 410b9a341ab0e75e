/* Stand-in for Confluence's MacroDefinitionUpdater (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

/**
 * Returns the definition that replaces a macro definition found in storage format.
 */
public interface MacroDefinitionUpdater
{
  MacroDefinition update(MacroDefinition macroDefinition);
}
