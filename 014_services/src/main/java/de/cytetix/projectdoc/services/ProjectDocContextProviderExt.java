/*
 * Concrete blueprint context provider with the same behaviour as the abstract variant: its
 * renderer helper comes from the document support service, and each blueprint context is returned
 * as that service updates it.
 */
package de.cytetix.projectdoc.services;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

public class ProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  public ProjectDocContextProviderExt(DocumentContextProviderSupportService support)
  {
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext)
  {
    // The caller receives whatever object the service returns, which need not be the instance
    // passed in.
    return support.updateBlueprintContext(blueprintContext);
  }

}
