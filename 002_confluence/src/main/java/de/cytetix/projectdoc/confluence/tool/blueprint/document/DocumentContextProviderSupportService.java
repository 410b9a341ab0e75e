package de.cytetix.projectdoc.confluence.tool.blueprint.document;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.TemplateRendererHelper;

/**
 * Prepares the context of document blueprints for context providers that delegate to
 * it instead of inheriting the work.
 */
public interface DocumentContextProviderSupportService
{
  /**
   * Returns the renderer helper a delegating provider hands to its superclass.
   */
  TemplateRendererHelper getTemplateRendererHelper();

  /**
   * Fills the context of a document blueprint with the common properties and adjusts
   * name and title.
   */
  BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext);
}
