/*
 * A concrete blueprint context provider with the same delegation as the abstract provider beside
 * it. It passes context preparation to the document support service and can be instantiated
 * directly.
 */
package de.cytetix.projectdoc.strategy;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

/**
 * Basic implementation. Other may look slightly different, due to different
 * customization needs based on blueprint type.
 */
public class ProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  public ProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // One constructor argument satisfies the superclass as well, because the renderer helper is
    // taken from the injected service.
    super(support.getTemplateRendererHelper());

    this.support = support;
  }

  // ****************************************************************************
  // Methods
  // ****************************************************************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The incoming context is handed over unchanged, and the service's result is returned as is.
    return support.updateBlueprintContext(blueprintContext);
  }
}
