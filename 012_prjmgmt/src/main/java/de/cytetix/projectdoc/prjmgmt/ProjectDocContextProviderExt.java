/*
 * Concrete blueprint context provider that, like its abstract counterpart in this package, takes
 * its template renderer helper from the support service and forwards every context update to it.
 */
package de.cytetix.projectdoc.prjmgmt;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

public class ProjectDocContextProviderExt extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  public ProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The context the service returns is passed on as is; no entries are added here.
    return support.updateBlueprintContext(blueprintContext);
  }
}
