/*
 * Base callback for box indexing: a macro whose name starts with projectdoc-box- and has a
 * non-blank title parameter passes that title to the subclass; other macros are ignored.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros.box;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import org.apache.commons.lang3.StringUtils;

abstract class MacroHandler implements MacroDefinitionHandler {
  protected MacroHandler() {}

  public void handle(final MacroDefinition macroDefinition) {
    final String macroName = macroDefinition.getName();
    if (macroName.startsWith("projectdoc-box-")) {
      final String boxTitle = macroDefinition.getParameter("title");
      if (StringUtils.isNotBlank(boxTitle)) {
        handleTitle(boxTitle);
      }
    }
  }

  protected abstract void handleTitle(String title);

  /**
   * Lets subclasses satisfy HandlerBase by returning themselves.
   */
  public MacroDefinitionHandler toHandler() {
    return this;
  }
}
