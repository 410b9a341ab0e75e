/*
 * Adds no behavior to the base projectdoc context provider and only forwards the template renderer
 * helper and support service to it, so it can be referenced from this package.
 */
package de.cytetix.projectdoc.riskmgmt;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

public class ProjectDocContextProviderExt
    extends ProjectDocContextProvider
{
  public ProjectDocContextProviderExt(
      final TemplateRendererHelper contextProviderHelper,
      final ContextProviderSupportService supportService)
  {
    super(contextProviderHelper, supportService);
  }
}
