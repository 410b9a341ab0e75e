/*
 * Base for blueprint context providers that hand all context updating to one shared document
 * support service; subclasses only choose how they are built.
 */
package de.cytetix.projectdoc.prjmgmt;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

public abstract class AbstractProjectDocContextProviderExt extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  protected AbstractProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The framework base class needs a template renderer helper, so it comes from the same support
    // service instead of being injected separately.
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    return support.updateBlueprintContext(blueprintContext);
  }

}
