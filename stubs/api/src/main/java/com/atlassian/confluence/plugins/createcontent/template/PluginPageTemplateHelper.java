/* Stand-in for Confluence's PluginPageTemplateHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.template;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;

/**
 * Gives the page template of a content template.
 */
public interface PluginPageTemplateHelper
{
  PageTemplate getPageTemplate(ContentTemplateRef contentTemplateRef);
}
