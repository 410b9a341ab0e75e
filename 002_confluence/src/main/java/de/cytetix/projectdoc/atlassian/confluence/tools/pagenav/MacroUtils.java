package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav;

import java.util.Map;

/**
 * Utility methods for better handling of macros.
 *
 */
final class MacroUtils
{
  /**
   * Utility class not to be instantiated.
   */
  private MacroUtils()
  {
    // empty
  }

  // --- constants ------------------------------------------------------------

  public static final String PARAM_LEVEL = "level";

  // --- business -------------------------------------------------------------

  /**
   * Returns the value of the specified parameter. If the parameter is not present or {@code null}, the default value is
   * returned.
   * 
   * @param parameters
   *          the parameter map.
   * @param name
   *          the name of the parameter.
   * @param defaultValue
   *          the default value of the parameter.
   * @return the value of the parameter or the default value, if the parameter is not present.
   */
  static String getParameter(final Map<String, String> parameters, final String name, final String defaultValue)
  {
    // A key mapped to null is handled the same as a missing key; an empty string is returned as
    // is.
    final String value = parameters.get(name);
    if (value == null)
    {
      return defaultValue;
    }

    return value;
  }
}
