/*
 * Gives embedded code read access to a properties-table macro's space admin center, conversion
 * context, owning entity, full page title and raw parameters, and builds a
 * ProjectdocConversionContext view on request.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;

import javax.annotation.Nullable;

/**
 * An API on a subset of the PropertiesTable macro parameter for embedding.
 */
public interface MacroParameterContext
{
  SpaceAdminCenter getSpaceAdminCenter();

  @Nullable
  ConversionContext getConversionContext();

  @Nullable
  ContentEntityObject getEntity();

  /**
   * Boxed so that a missing entity yields null rather than an id.
   */
  default @Nullable Long getEntityId()
  {
    final ContentEntityObject entity = getEntity();
    if (entity != null)
    {
      return entity.getId();
    }
    return null;
  }

  String getFullPageTitle();

  ProjectdocConversionContext createConversionContextView();

  String getParameter(String key);

  String getParameter(String key, String defaultValue);

  boolean getParameterAsBoolean(String key, boolean defaultValue);
}
