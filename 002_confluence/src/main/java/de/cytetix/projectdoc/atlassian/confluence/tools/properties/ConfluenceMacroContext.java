/*
 * Bundles one macro call's parameter map, body and Confluence conversion context. It is built
 * through a Builder that yields null unless both the parameters and the conversion context are
 * set. A property lookup checks the conversion context first, under the PropertyName's context
 * key, and falls back to the macro parameter. Typed parameter reads delegate to MacroUtils. The
 * override flag is read from the "override" parameter only on first use and cached.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Encapsulates a macro invocation with access to the Confluence parameters.
 */
public class ConfluenceMacroContext
{
  private final Map<String, String> parameters;

  private final String body;

  private final ConversionContext conversionContext;

  /**
   * Stays null until isOverride runs, so toString prints null before the flag is first read.
   */
  private Boolean override;

  // --- lifecycle ------------------------------------------------------------

  private ConfluenceMacroContext(final Builder builder)
  {
    this.parameters = builder.parameters;
    this.body = builder.body;
    this.conversionContext = builder.conversionContext;
  }

  /**
   * Setters only store references. build may be called more than once, and each result shares the
   * same parameter map and conversion context.
   */
  public final static class Builder
  {
    private Map<String, String> parameters;

    private String body;

    private ConversionContext conversionContext;

    private Builder()
    {
      // private constructor for builder
    }

    public void setParameters(final Map<String, String> parameters)
    {
      this.parameters = parameters;
    }

    public void setBody(final String body)
    {
      this.body = body;
    }

    public void setConversionContext(
        final ConversionContext conversionContext)
    {
      this.conversionContext = conversionContext;
    }

    public static Builder create()
    {
      return new Builder();
    }

    /**
     * The body is optional. A missing parameter map or conversion context makes the result null,
     * so callers must check it.
     */
    @CheckForNull
    public ConfluenceMacroContext build()
    {
      if (parameters == null || conversionContext == null)
      {
        return null;
      }
      return new ConfluenceMacroContext(this);
    }
  }

  // --- get&set --------------------------------------------------------------

  public Map<String, String> getParameters()
  {
    return parameters;
  }

  public String getBody()
  {
    return body;
  }

  public ConversionContext getConversionContext()
  {
    return conversionContext;
  }

  public ProjectdocConversionContext createConversionContextView()
  {
    return new ProjectdocConversionContext(conversionContext);
  }

  /**
   * A value in the conversion context wins over the macro parameter. The two use different keys
   * from PropertyName: the context key and the parameter name.
   */
  public Object getProperty(final PropertyName name)
  {
    final Object propertyValueObject = getPropertyFromContext(name);
    final Object propertyValue;
    if (propertyValueObject == null)
    {
      propertyValue = parameters.get(name.getParameterName());
    }
    else
    {
      propertyValue = propertyValueObject;

    }
    return propertyValue;
  }

  /**
   * Writes go into the shared conversion context, where getPropertyFromContext finds them when the
   * name equals a PropertyName's context key.
   */
  public void setProperty(final String name, final Object value)
  {
    conversionContext.setProperty(name, value);
  }

  public void setProperty(final String name, final int value)
  {
    conversionContext.setProperty(name, value);
  }

  public Object getPropertyFromContext(final PropertyName name)
  {
    final Object propertyValueObject = conversionContext
        .getProperty(name.getContextKey());
    return propertyValueObject;
  }

  public boolean getParameterAsBoolean(final PropertyName propertyName,
      final boolean defaultValue)
  {
    final String parameterName = propertyName.getParameterName();
    return getParameterAsBoolean(parameterName, defaultValue);
  }

  public boolean getParameterAsBoolean(final String parameterName,
      final boolean defaultValue)
  {
    return MacroUtils.getParameterAsBoolean(parameters, parameterName,
        defaultValue);
  }

  public String getParameterAsCss(final String name)
  {
    return MacroUtils.getParameterAsCss(parameters, name, null);
  }

  public String getParameterAsEncodedCss(final String name)
  {
    return MacroUtils.getParameterAsEncodedCss(parameters, name, null);
  }

  public String getParameterAsCss(final String name, final String defaultValue)
  {
    return MacroUtils.getParameterAsCss(parameters, name, defaultValue);
  }

  public String getParameterAsEncodedCss(final String name,
      final String requiredValues, final String defaultValue)
  {
    return MacroUtils.getParameterAsEncodedCss(parameters, name, requiredValues,
        defaultValue);
  }

  public String getParameterAsEncodedCss(final String name,
      final String defaultValue)
  {
    return MacroUtils.getParameterAsEncodedCss(parameters, name, defaultValue);
  }

  public String getParameter(final PropertyName propertyName,
      final String defaultValue)
  {
    final String parameterName = propertyName.getParameterName();
    return getParameter(parameterName, defaultValue);
  }

  public String getParameter(final String parameterName,
      final String defaultValue)
  {
    return MacroUtils.getParameter(parameters, parameterName, defaultValue);
  }

  /**
   * Defaults to true when the parameter is absent; the first result is cached, so later changes to
   * the parameter map are not seen.
   */
  public boolean isOverride()
  {
    if (override == null)
    {
      override = getParameterAsBoolean("override", true);
    }
    return override;
  }

  @Override
  public String toString()
  {
    // The entity header is written only when the conversion context has an entity; parameters,
    // body and override are always listed.
    final StringBuilder buffer = new StringBuilder();

    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null)
    {
      buffer.append("Conversion context for '")
          .append(conversionContext.getSpaceKey()).append('.')
          .append(entity.getDisplayTitle()).append(" (")
          .append(entity.getIdAsString()).append("'.");
    }

    buffer.append("\n  Parameters: ").append(parameters);
    buffer.append("\n  Body: ").append(body);
    buffer.append("\n  Override: ").append(override);

    return buffer.toString();
  }
}
