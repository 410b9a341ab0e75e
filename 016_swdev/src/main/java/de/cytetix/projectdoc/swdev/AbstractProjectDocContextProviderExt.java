/*
 * Blueprint context provider base that takes both its template renderer helper and its context
 * updates from one DocumentContextProviderSupportService; subclasses inherit the delegation of
 * updateBlueprintContext to that service.
 */
package de.cytetix.projectdoc.swdev;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

public abstract class AbstractProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  protected AbstractProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The service must be non-null here, because it is dereferenced before the field is assigned.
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
