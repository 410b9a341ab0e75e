package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for macros serving both the old renderer API and the XHTML macro API; subclasses implement
 * only the XHTML execute.
 */
public abstract class UnifiedApiMacro extends BaseMacro implements Macro
{
  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   */
  protected UnifiedApiMacro()
  {
    // empty.
  }

  // --- to override ----------------------------------------------------------

  @Override
  public boolean isInline()
  {
    // Both APIs derive from getOutputType and getBodyType, so subclasses override only those.
    return getOutputType() == OutputType.INLINE;
  }

  @Deprecated
  @Override
  public boolean hasBody()
  {
    return getBodyType() != BodyType.NONE;
  }

  @Deprecated
  @Override
  public RenderMode getBodyRenderMode()
  {
    return RenderMode.ALL;
  }

  @Override
  public BodyType getBodyType()
  {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.INLINE;
  }

  @Override
  public String execute(final Map parameters, final String body,
      final RenderContext renderContext) throws MacroException
  {
    try
    {
      // Adapts the old API call to the XHTML one by wrapping the render context.
      return execute(parameters, body, new DefaultConversionContext(
          renderContext));
    }
    catch (final MacroExecutionException e)
    {
      // Translates the exception type so old API callers see MacroException.
      throw new MacroException(e);
    }
  }

  // --- helpers --------------------------------------------------------------

  /**
   * Retrieves the parameter or the default value in case the parameter is not
   * set.
   *
   * @param parameters the parameter map.
   * @param paramName the name of the parameter.
   * @param defaultValue the default value.
   * @return the value of the parameter or the default parameter if not set.
   */
  protected static String getParameter(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    return MacroUtils.getParameter(parameters, paramName, defaultValue);
  }

  /**
   * Retrieves the parameter and converts it to a boolean or the default value
   * in case the parameter is not set.
   *
   * @param parameters the parameter map.
   * @param paramName the name of the parameter.
   * @param defaultValue the default value.
   * @return the value of the parameter or the default parameter if not set.
   */
  protected static boolean getParameterAsBoolean(
      final Map<String, String> parameters, final String paramName,
      final String defaultValue)
  {
    return MacroUtils.getParameterAsBoolean(parameters, paramName, defaultValue);
  }

  /**
   * Retrieves the parameter and converts it to an int or the default value in
   * case the parameter is not set or if it cannot be converted.
   *
   * @param parameters the parameter map.
   * @param paramName the name of the parameter.
   * @param defaultValue the default value.
   * @return the value of the parameter or the default parameter if not set or if it cannot be converted.
   */
  protected static int getParameterAsInt(
      final Map<String, String> parameters, final String paramName,
      final int defaultValue)
  {
    final String valueString = getParameter(parameters, paramName, null);
    if (StringUtils.isNotBlank(valueString))
    {
      try
      {
        // Values such as "abc" or numbers beyond the int range fall back to the default.
        return Integer.parseInt(valueString);
      }
      catch (final NumberFormatException e)
      {
        return defaultValue;
      }
    }
    else
    {
      return defaultValue;
    }
  }

  /**
   * Checks if macro is called from the preview screen.
   *
   * @return {@code true} if the preview environment is identified,
   *         {@code false} otherwise.
   */
  protected static boolean macroPreview()
  {
    // Treats a missing servlet request as preview; other non-request contexts, such as background
    // work, are reported as preview as well.
    return null == ServletActionContext.getRequest();
  }

  /**
   * Checks if this page is called for the preview.
   *
   * @param conversionContext the conversion context
   * @return {@code true} if the preview environment is identified, {@code false} otherwise.
   */
  protected static boolean pagePreview(final ConversionContext conversionContext)
  {
    // Compared by string value, since the context reports its output type as a string.
    return ConversionContextOutputType.PREVIEW.value().equals(
            conversionContext.getOutputType());
  }
}
