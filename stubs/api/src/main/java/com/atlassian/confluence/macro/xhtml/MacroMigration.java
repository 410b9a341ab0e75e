/* Stand-in for Confluence's MacroMigration (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

/**
 * Migrates a macro definition of an older schema version.
 */
public interface MacroMigration
{
  MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext conversionContext);
}
