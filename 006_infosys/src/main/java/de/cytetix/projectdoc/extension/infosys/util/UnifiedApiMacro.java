/*
 * Abstract Confluence macro base that gives subclasses static helpers for reading macro
 * parameters. String and boolean lookups are forwarded to MacroUtils, while the integer lookup
 * reuses the string lookup and parses the result here, so it falls back to its default on any
 * value that is not a valid int.
 */
package de.cytetix.projectdoc.extension.infosys.util;

import com.atlassian.confluence.macro.Macro;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A macro that can be parsed by the Confluence Unified API.
 */
public abstract class UnifiedApiMacro implements Macro
{
  // ********************************* Constructors ************************************************

  protected UnifiedApiMacro()
  {
    // nothing to do
  }

  // ********************************* Methods *****************************************************

  protected static String getParameter(final Map<String, String> parameters,
      final String paramName, final String defaultValue)
  {
    return MacroUtils.getParameter(parameters, paramName, defaultValue);
  }

  protected static boolean getParameterAsBoolean(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    return MacroUtils.getParameterAsBoolean(parameters, paramName, defaultValue);
  }

  protected static int getParameterAsInt(final Map<String, String> parameters,
      final String paramName, final int defaultValue)
  {
    // A null default is requested so that a missing parameter can be told apart from a present one
    // and the int default applied below.
    final String valueString = getParameter(parameters, paramName, null);

    if (StringUtils.isNotBlank(valueString))
    {
      try
      {
        // For example "12" gives 12, while "12px", "3.5" or a number outside the int range makes
        // parseInt throw and the default is returned.
        final int value = Integer.parseInt(valueString);
        return value;
      }
      catch (final NumberFormatException e)
      {
        // just return the default
      }
    }

    return defaultValue;
  }
}
