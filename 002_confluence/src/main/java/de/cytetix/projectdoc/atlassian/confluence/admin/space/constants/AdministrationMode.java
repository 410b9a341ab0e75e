/*
 * Flags a conversion context as belonging to administration rendering and tests that flag.
 * setAdministrationContext stores Boolean.TRUE under one shared key. The three public
 * isAdministrationContext overloads get the raw property value from a PropertiesLoadContext, a
 * ConversionContext or a ProjectdocMacroContext, and all pass it to one private check.
 * CopyConversionContextHelper copies the key into child contexts, so the mode carries into nested
 * rendering.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import javax.annotation.Nullable;

/**
 * Supports the <em>administration</em> render mode during rendering.
 */
public class AdministrationMode {
  private AdministrationMode() {
    // nothing to do
  }

  /**
   * Key to store whether an administration context is currently built.
   */
  public static final String PD_ADMINISTRATION_CONTEXT_KEY =
      "de.cytetix.projectdoc.admin.context";

  public static boolean isAdministrationContext(
      final PropertiesLoadContext loadContext) {
    // Works on the load context's base conversion context; a null base context falls through to
    // the null branch of the next overload and yields false.
    return isAdministrationContext(loadContext.getBaseContext());
  }

  public static boolean isAdministrationContext(
      @Nullable final ConversionContext conversionContext) {
    if (conversionContext != null) {
      final Object propertyValue =
          conversionContext.getProperty(PD_ADMINISTRATION_CONTEXT_KEY, null);

      return isAdministrationContext(propertyValue);
    }
    return false;
  }

  public static boolean isAdministrationContext(
      final ProjectdocMacroContext macroContext) {
    final Object propertyValue =
        macroContext.getConversionContextProperty(PD_ADMINISTRATION_CONTEXT_KEY);

    return isAdministrationContext(propertyValue);
  }

  /**
   * Only a Boolean counts: Boolean.TRUE gives true, while Boolean.FALSE, null or a String such as
   * "true" all give false.
   */
  private static boolean isAdministrationContext(final Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }

    return false;
  }

  public static void setAdministrationContext(
      final ConversionContext conversionContext) {
    conversionContext.setProperty(PD_ADMINISTRATION_CONTEXT_KEY,
        Boolean.TRUE);
  }
}
