/*
 * Implements MacroParameterContext over a parameter map, a conversion context and the space admin
 * center, all fixed at construction. Parameter reads delegate to MacroUtils. The entity and the
 * page title come from the conversion context, which may be null, so those getters check for it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DefaultMacroParameterContext implements MacroParameterContext
{
  private final SpaceAdminCenter spaceAdminCenter;

  private final Map<String, String> parameters;

  private final ConversionContext conversionContext;

  // --- constructors ---------------------------------------------------------

  public DefaultMacroParameterContext(final SpaceAdminCenter spaceAdminCenter,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.parameters = parameters;
    this.conversionContext = conversionContext;
  }

  // --- getters&setters ------------------------------------------------------

  @Override
  public ConversionContext getConversionContext()
  {
    return conversionContext;
  }

  @Override
  @Nullable
  public ContentEntityObject getEntity()
  {
    // A null conversion context yields a null entity instead of an exception.
    if (conversionContext != null)
    {
      return conversionContext.getEntity();
    }
    return null;
  }

  /**
   * Example: space key "SPACE" and title "Intro" give "SPACE.Intro". A blank space key gives just
   * "Intro". A missing entity, a blank title or no conversion context gives "n/a".
   */
  @Override
  public String getFullPageTitle()
  {
    final ContentEntityObject entity = getEntity();
    if (entity != null)
    {
      final String title = entity.getDisplayTitle();
      if (StringUtils.isNotBlank(title))
      {
        final ConversionContext conversionContext = getConversionContext();
        if (conversionContext != null)
        {
          final String spaceKey = conversionContext.getSpaceKey();
          if (StringUtils.isNotBlank(spaceKey))
          {
            return spaceKey + '.' + title;
          }
          else
          {
            return title;
          }
        }
      }
    }

    return "n/a";
  }

  /**
   * Passes a null default, so a missing parameter yields whatever MacroUtils returns for a null
   * default.
   */
  @Override
  public String getParameter(final String parameterName)
  {
    return getParameter(parameterName, null);
  }

  @Override
  public String getParameter(final String parameterName,
      final String defaultValue)
  {
    return MacroUtils.getParameter(parameters, parameterName, defaultValue);
  }

  @Override
  public boolean getParameterAsBoolean(final String parameterName,
      final boolean defaultValue)
  {
    return MacroUtils.getParameterAsBoolean(parameters, parameterName,
        defaultValue);
  }

  @Override
  public ProjectdocConversionContext createConversionContextView()
  {
    return new ProjectdocConversionContext(conversionContext);
  }

  @Override
  public SpaceAdminCenter getSpaceAdminCenter()
  {
    return spaceAdminCenter;
  }
}
