/*
 * Blueprint context provider that takes its template renderer helper from a
 * DocumentContextProviderSupportService and forwards each context update to that same service.
 */
package de.cytetix.projectdoc.vmodellxt;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

public class ProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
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
    // No entries are added here, so the returned context is exactly what the service produces.
    return support.updateBlueprintContext(blueprintContext);
  }
}
