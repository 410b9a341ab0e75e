/*
 * Wraps a macro context and decides, for some lookups, whether a macro parameter or a space
 * property supplies the value, based on one override flag fixed at construction. With override
 * set, those lookups return the macro parameter as read. Without it, the space property is read,
 * and the macro parameter, or failing that the default, serves only as its fallback. The other
 * methods pass straight through to the macro context.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import javax.annotation.Nullable;

/**
 * Allows to specify whether it is configured whether the parameter of a macro
 * override the properties in a space for the current scope, or the space
 * properties are to be overridden by the macro parameters.
 */
public class MacroParameterConfig
{
  // ****************************** Static Fields *****************************

  public static final String PARAM_OVERRIDE = "override";

  // ********************************* Fields *********************************

  private final ProjectdocMacroContext  macroContext;

  /**
   * True lets macro parameters win over space properties; only getParameter(PropertyName, String)
   * and the three-argument getParameterAsBoolean read it.
   */
  private final boolean        override;

  // ****************************** Initializer *******************************

  public MacroParameterConfig(final ProjectdocMacroContext macroContext)
  {
    // The flag comes from the macro's own override parameter, with true passed as the default to
    // the context's boolean lookup.
    this(macroContext, macroContext.getParameterAsBoolean(PARAM_OVERRIDE, true));
  }

  public MacroParameterConfig(final ProjectdocMacroContext macroContext,
      final boolean overrideDefault)
  {
    // The context is kept as given, and every other method reads through it.
    this.macroContext = macroContext;
    this.override = overrideDefault;
  }

  // ********************************* Methods ********************************

  public boolean isOverride()
  {
    return override;
  }

  public ConversionContext getConversionContext() {
    return macroContext.getConversionContext();
  }

  public String getProperty(final PropertyName name)
  {
    return macroContext.getPropertyAsString(name);
  }

  public String getProperty(final PropertyName name,
      final String defaultValue)
  {
    return macroContext.getPropertyAsString(name, defaultValue);
  }

  public boolean getPropertyAsBoolean(final String name,
      final boolean defaultValue)
  {
    return macroContext.getPropertyAsBoolean(name, defaultValue);
  }

  public String getParameter(final String name, final String defaultValue)
  {
    return macroContext.getParameter(name, defaultValue);
  }

  public String getParameter(final PropertyName propertyName,
      final String defaultValue)
  {
    // The macro parameter is looked up under the property's parameter name, which can differ from
    // the space property name.
    final String macroParamName = propertyName.getParameterName();
    final String macroValue = macroContext.getParameter(macroParamName, defaultValue);
    // With override off, the space property wins and falls back to macroValue, or to defaultValue
    // when macroValue is null. E.g. parameter "blue" and property "red" give "blue" with override
    // on and "red" with it off.
    final String value =
        override ? macroValue
            : getProperty(propertyName, macroValue != null ? macroValue : defaultValue);
    return value;
  }

  public boolean getParameterAsBoolean(final String name,
      final boolean defaultValue)
  {
    return macroContext.getParameterAsBoolean(name, defaultValue);
  }

  public boolean getParameterAsBoolean(final String spacePropertyName,
    final String macroParamName, final String defaultValue)
  {
    // Boolean.parseBoolean gives false for null and for anything except "true" in any letter case,
    // so with override on, a missing parameter and a null default yield false.
    final String macroValueString = macroContext.getParameter(macroParamName, defaultValue);
    final boolean value =
        override ? Boolean.parseBoolean(macroValueString)
            : getPropertyAsBoolean(spacePropertyName,
                calcBoolean(defaultValue, macroValueString));
    return value;
  }

  private static boolean calcBoolean(final String defaultValue,
                                     final String macroValueString)
  {
    // Prefers the macro string; e.g. a null macro value and default "TRUE" give true.
    return Boolean.parseBoolean(macroValueString != null ? macroValueString : defaultValue);
  }

  /**
   * The override flag plays no part in CSS lookups; they pass straight through to the macro
   * context.
   */
  public String getParameterAsCss(final String name, final String defaultValue)
  {
    return macroContext.getParameterAsCss(name, defaultValue);
  }

  public String getParameterAsEncodedCss(final String name,
      final String defaultValue)
  {
    return macroContext.getParameterAsEncodedCss(name, defaultValue);
  }

  public String getParameterAsEncodedCss(final String name,
      final String requiredValues, final String defaultValue)
  {
    return macroContext.getParameterAsEncodedCss(name, requiredValues,
        defaultValue);
  }

  public String calcCssClass(final String cssClassParam,
      final String cssClassSpace, final String defaultCssClassValue)
  {
    return macroContext.calcCssClass(cssClassParam, cssClassSpace, defaultCssClassValue);
  }

  @Nullable
  public ContentEntityObject getEntity()
  {
    return macroContext.getEntity();
  }
}
