/*
 * Plugs the shared projectdoc context provider into this module unchanged; the constructor only
 * forwards the renderer helper and support service to the superclass.
 */
package de.cytetix.projectdoc.java;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

public class ProjectDocContextProviderExt extends ProjectDocContextProvider
{
  public ProjectDocContextProviderExt(final TemplateRendererHelper helper,
      final ContextProviderSupportService support)
  {
    super(helper, support);
  }

}
