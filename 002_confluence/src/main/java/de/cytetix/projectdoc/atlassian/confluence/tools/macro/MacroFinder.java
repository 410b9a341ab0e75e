package de.cytetix.projectdoc.atlassian.confluence.tools.macro;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link MacroDefinitionHandler} for macros in pages' XHTML representation
 * finding macros of specific names.
 */
public class MacroFinder
    implements MacroDefinitionHandler
{
  // ********************************* Fields *********************************

  private final Set<String> macroNames;
  private final List<MacroDefinition> macroDefinitions;

  // ****************************** Initializer *******************************

  public MacroFinder(final String macroName)
  {
    // Collections.singleton yields an immutable set; the name set of a finder is never modified
    // after construction.
    this(Collections.singleton(macroName));
  }

  public MacroFinder(final String... macroNames)
  {
    this(toSet(macroNames));
  }

  public MacroFinder(final Set<String> macroNames)
  {
    // Matches are collected in the order handle is called and are not deduplicated; the same
    // definition handled twice is listed twice.
    this.macroDefinitions = new ArrayList<MacroDefinition>();
    this.macroNames = macroNames;
  }

  // ********************************* Methods ********************************

  private static Set<String> toSet(final String[] macroNames)
  {
    final Set<String> set = new HashSet<String>();
    Collections.addAll(set, macroNames);
    return set;
  }

  public List<MacroDefinition> getMacroDefinitions()
  {
    // The live internal list is returned, so changes by the caller affect this finder and
    // hasMatches.
    return macroDefinitions;
  }

  @Override
  public void handle(final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();
    // Matching is exact and case sensitive against the configured names.
    if (macroNames.contains(macroName))
    {
      macroDefinitions.add(macroDefinition);
    }
  }

  /**
   * Indicates if any macro matching the given name has been found.
   *
   * @return {@code true} if a macro with a name matching the given one has been
   *         found, and {@code false} otherwise.
   */
  public boolean hasMatches()
  {
    return !macroDefinitions.isEmpty();
  }
}
