package de.cytetix.projectdoc.atlassian.confluence.util;

import java.util.Map;

/**
 * Macro parameters backed by the map of parameter names to values. The map is not copied, so
 * later changes to it are seen.
 */
public class Parameters implements MacroParameters
{
  // ********************************* Fields *********************************

  private final Map<String, String> parameters;

  // ****************************** Constructors ******************************

  public Parameters(final Map<String, String> parameters)
  {
    this.parameters = parameters;
  }

  // ********************************* Methods ********************************

  /**
   * Only a missing key or a key mapped to null gives the default.
   */
  @Override
  public String getParameter(final String parameterName,
      final String defaultValue)
  {
    // Each call reads the map anew, so a changed value is returned on the next call.
    return MacroUtils.getParameter(parameters, parameterName, defaultValue);
  }
}
