/*
 * Acts as a macro-definition handler that keeps, in arrival order, each macro whose name matches
 * one of the names given at construction. Callers pass it to a macro walk and read the collected
 * list afterwards.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MacroExtractor implements MacroDefinitionHandler
{

  // ********************************* Fields *********************************

  private final List<MacroDefinition> macroDefinitions =
      Collections.synchronizedList(new ArrayList<MacroDefinition>(32));

  /**
   * Names match exactly and are case sensitive; duplicate names passed in count once.
   */
  private final Set<String> macroNames = new HashSet<>();

  // ****************************** Initialization ****************************

  MacroExtractor(final String... macroNames)
  {
    for (String name : macroNames)
    {
      this.macroNames.add(name);
    }
  }

  // ****************************** Methods ***********************************

  public List<MacroDefinition> getMacroDefinitions()
  {
    // Returns the live synchronized list, not a copy, so it keeps changing if handle is called
    // again.
    return macroDefinitions;
  }

  @Override
  public void handle(MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();
    if (macroNames.contains(macroName))
    {
      macroDefinitions.add(macroDefinition);
    }
  }
}
