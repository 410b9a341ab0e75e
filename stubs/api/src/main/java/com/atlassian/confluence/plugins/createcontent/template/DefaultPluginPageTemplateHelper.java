/* Stand-in for Confluence's DefaultPluginPageTemplateHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.template;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.plugin.PluginAccessor;

/**
 * Gives the template a part declares for a content template.
 */
public class DefaultPluginPageTemplateHelper implements PluginPageTemplateHelper
{
  private final PageTemplateManager pageTemplateManager;

  private final PluginAccessor pluginAccessor;

  public DefaultPluginPageTemplateHelper(final PageTemplateManager pageTemplateManager,
      final PluginAccessor pluginAccessor)
  {
    this.pageTemplateManager = pageTemplateManager;
    this.pluginAccessor = pluginAccessor;
  }

  @Override
  public PageTemplate getPageTemplate(final ContentTemplateRef contentTemplateRef)
  {
    return contentTemplateRef.getPageTemplate();
  }
}
