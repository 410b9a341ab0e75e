package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Default implementation used by Projectdoc macros.
 */
public abstract class ProjectdocBaseMacro extends UnifiedApiMacro
{
  // ******************************* Constructors *****************************

  /**
   * Default constructor.
   */
  protected ProjectdocBaseMacro()
  {
  }

  // ********************************* Methods ********************************

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and returns the value, or {@code defaultValue} if
   * no match can be found.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code paramName}.
   * @return the value as String if the paramName can be found; or the {@code
   *         defaultValue} if the paramName can not be found.
   */
  protected static String getParameter(final Map<String, String> parameters,
      final String paramName, final String defaultValue)
  {
    return MacroUtils.getParameter(parameters, paramName, defaultValue);
  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as boolean parsing the
   * result with {@link Boolean#parseBoolean(String)}.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code parameterName}.
   * @return the value as String if the parameterName can be found; or the
   *         {@code defaultValue} if the parameterName can not be found.
   */
  protected static boolean getParameterAsBoolean(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    return MacroUtils.getParameterAsBoolean(parameters, paramName, defaultValue);
  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as integer parsing the
   * result with {@link Integer#parseInt(String)}.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code paramName} or if the value at {@code paramName} can not be
   *          interpreted as integer.
   * @return the value as integer if the paramName can be found; or the {@code
   *         defaultValue} if the paramName can not be found or interpreted.
   */
  protected static int getParameterAsInt(final Map<String, String> parameters,
      final String paramName, final int defaultValue)
  {
    // Unlike MacroUtils.getParameterAsInteger, this uses parseInt, so hex and octal prefixes are
    // rejected. Blank and invalid values fall back to the default.
    final String valueString = getParameter(parameters, paramName, null);
    if (StringUtils.isNotBlank(valueString))
    {
      try
      {
        final int value = Integer.parseInt(valueString);
        return value;
      }
      catch (final NumberFormatException e)
      {
        // wrong input.
        return defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * Checks whether the macro is rendered in preview mode without a servlet
   * request being present.
   *
   * @param conversionContext the context of the rendered content.
   * @return {@code true} if the macro is rendered as preview without request,
   *         {@code false} otherwise.
   */
  protected static boolean macroPreview(
      final ConversionContext conversionContext)
  {
    // Both conditions must hold: there is no servlet request on this thread, and the output type
    // is preview. A preview rendered during a request returns false.
    return null == ServletActionContext.getRequest() && ConversionContextOutputType.PREVIEW.value()
        .equals(conversionContext.getOutputType());
  }

  /**
   * Extracts the first parameter value from the parameters that matches the
   * given {@code paramName} and interprets the result as a comma-separated list
   * of CSS selectors and returns all of them, separated by a space character.
   * This is a convenience method to avoid writing longer code paths.
   *
   * @param parameters the macro parameters to pull the actual parameter from.
   * @param paramName the name of the parameter to extract.
   * @param defaultValue the value to return if no value can be found for the
   *          {@code parameterName}.
   * @return the value as space-separated list of CSS selectors if the
   *         parameterName can be found; or the {@code defaultValue} if the
   *         parameterName can not be found.
   * @see MacroUtils#getParameterAsCss(Map, String, String)
   */
  protected static String getParameterAsCss(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    return MacroUtils.getParameterAsCss(parameters, paramName, defaultValue);
  }

  /**
   * Checks whether the content is rendered in preview mode.
   *
   * @param conversionContext the context of the rendered content.
   * @return {@code true} if the output type is preview, {@code false}
   *         otherwise.
   */
  protected static boolean pagePreview(
      final ConversionContext conversionContext)
  {
    // Unlike macroPreview, this ignores whether a servlet request is present.
    return ConversionContextOutputType.PREVIEW.value()
        .equals(conversionContext.getOutputType());
  }
}
