package de.cytetix.projectdoc.swdev;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

/**
 * Provides the context for Confluence blueprint pages.
 */
public class ProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  /**
   * The service that updates the blueprint context.
   */
  private final DocumentContextProviderSupportService support;

  /**
   * Creates a provider backed by the given support service.
   */
  public ProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The helper is taken from the support service so both use the same renderer. A null support
    // throws here, before any field is assigned.
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // All context changes are made by the support service; this class adds nothing of its own.
    return support.updateBlueprintContext(blueprintContext);
  }

}
