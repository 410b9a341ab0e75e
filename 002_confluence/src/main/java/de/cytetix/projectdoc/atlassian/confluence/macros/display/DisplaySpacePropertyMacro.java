/*
 * Renders one space property of a given space, falling back to the default-text parameter.
 * licensedExecute resolves the space, defaulting to the space of the rendering context. It then
 * computes the property name with the inherited calcPropertyName and looks it up in that space's
 * admin console. createContent renders the value, returning default-text or an empty string
 * whenever there is nothing to show.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Renders the value of a space property.
 *
 */
public class DisplaySpacePropertyMacro extends AbstractDisplayDocumentPropertyMacro
{
  // ********************************* Fields *********************************

  private static final String PARAM_SPACE = "space";
  private static final String PARAM_DEFAULT_TEXT = "default-text";

  // ******************************* Constructors *****************************

  public DisplaySpacePropertyMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ****************************** Business Methods **************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    final String spaceKey = getParameter(parameters, PARAM_SPACE,
        conversionContext.getSpaceKey());
    final I18NBean i18n = user.createI18n();
    final String propertyName = calcPropertyName(i18n, parameters);

    final SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(conversionContext, spaceKey);
    final SpaceProperty spaceProperty = console.getProperty(propertyName);
    
    // A missing property returns default-text, or an empty string when that parameter is absent.
    if (spaceProperty == null)
    {
      return getParameter(parameters, PARAM_DEFAULT_TEXT, "");
    }

    return createContent(parameters, conversionContext, spaceProperty);
  }

  private String createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final SpaceProperty spaceProperty)
  {
    final DocumentProperty property = spaceProperty.getProperty();
    if (property != null)
    {
      // The value is rendered first and only returned if the property does not report a blank
      // rendering; a blank result falls back to default-text just like a missing property.
      final String value = property.renderAndSet(conversionContext, creator);
      if (!property.isBlankRendered())
      {
        return value;
      }
      
      return getParameter(parameters, PARAM_DEFAULT_TEXT, "");
    }

    // A space property without a document property is treated the same as a missing one.
    return getParameter(parameters, PARAM_DEFAULT_TEXT, "");
  }
}
