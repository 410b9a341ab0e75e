/*
 * Common contract letting a handler expose itself as a MacroDefinitionHandler.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros;

import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

public interface HandlerBase {
  MacroDefinitionHandler toHandler();
}
