/*
 * Supplies default values for code-related parameters on behalf of a space admin console: the
 * static provideDefaults builds an instance around the console and hands the parameter map to
 * provideDefaultValues, which receives the map to fill.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.code;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import java.util.Map;

public final class CodeProperties
{
  private static final String COMPONENT_PREFIX = "projectdoc.code";

  // ********************************* Fields *********************************

  // --- members

  private final SpaceAdminConsole console;

  // ****************************** Constructors ******************************

  public CodeProperties(final SpaceAdminConsole console)
  {
    this.console = console;
  }

  // ****************************** Mutators **********************************

  public static void provideDefaults(final SpaceAdminConsole console,
      final Map<String, String> parameters)
  {
    new CodeProperties(console).provideDefaultValues(parameters);
  }

  /**
   * The body makes no changes, so the map stays exactly as passed.
   */
  public void provideDefaultValues(final Map<String, String> parameters)
  {
  }

}
