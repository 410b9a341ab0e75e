/*
 * Bundles the inputs a placeholder replacement needs and keeps them immutable. create fixes the
 * parse settings, and the constructor reads the apply-space-properties flag from the macro
 * parameters once at construction rather than on each getter call.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

/**
 * The context to control the placeholder replacement.
 */
public final class ReplacerContext
{
  // ********************************* Fields *********************************

  public static final String PARAM_APPLY_SPACE_PROPERTIES =
      "apply-space-properties";

  private final ProjectdocMacroContext macroContext;

  private final boolean applySpaceProperties;

  private final ParseConfig parseConfig;

  /**
   * Stored without a null check.
   */
  private final RenderingPropertiesDocument propertiesDocument;

  // ***************************** Initialization *****************************

  private ReplacerContext(final ProjectdocMacroContext macroContext,
      final ParseConfig parseConfig,
      RenderingPropertiesDocument propertiesDocument)
  {
    this.macroContext = macroContext;
    // true is given as the fallback for a missing parameter; a null macro context makes this line
    // throw NullPointerException.
    this.applySpaceProperties = macroContext.getParameterAsBoolean(
        PARAM_APPLY_SPACE_PROPERTIES, true);
    this.parseConfig = parseConfig;
    this.propertiesDocument = propertiesDocument;
  }

  public static ReplacerContext create(
      final ProjectdocMacroContext macroContext,
      RenderingPropertiesDocument propertiesDocument)
  {
    // Every context from create uses the same settings: escaping allowed, angle and square
    // brackets not handled.
    final ParseConfig parseConfig = ParseConfig.Builder.a()
        .allowEscaping(true)
        .handleAngleBracket(false)
        .handleSquareBracket(false)
        .build();
    return new ReplacerContext(macroContext, parseConfig, propertiesDocument);
  }

  // ********************************* Methods ********************************

  public ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  public ConversionContext getConversionContext()
  {
    // Read from the macro context on each call rather than stored.
    return macroContext.getConversionContext();
  }

  public boolean isApplySpaceProperties()
  {
    // Fixed at construction from the macro parameter.
    return applySpaceProperties;
  }

  public ParseConfig getParseConfig()
  {
    return parseConfig;
  }

  public RenderingPropertiesDocument getPropertiesDocument()
  {
    return propertiesDocument;
  }
}
