/*
 * Abstract base for blueprint context providers that hands every context update to one shared
 * document support service. The same service also supplies the template renderer helper that the
 * Confluence superclass needs, so subclasses only pass that service to the constructor.
 */
package de.cytetix.projectdoc.services;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

public abstract class AbstractProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  protected AbstractProjectDocContextProviderExt(
      DocumentContextProviderSupportService support)
  {
    // Java runs the superclass constructor first, so the helper is taken from the argument before
    // the field is set; a null service throws here.
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext)
  {
    return support.updateBlueprintContext(blueprintContext);
  }

}
