/*
 * Defines a concrete blueprint context provider in the app package that adds no behaviour of its
 * own and only forwards its two collaborators to the inherited provider.
 */
package de.cytetix.projectdoc.app;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

/**
 * Provides context variables to the blueprint templates.
 */
public class ProjectDocContextProviderExt extends ProjectDocContextProvider
{
  // ****************************** Constructors ******************************

  public ProjectDocContextProviderExt(
      final TemplateRendererHelper templateRendererHelper,
      final ContextProviderSupportService contextProviderSupportService)
  {
    // Both collaborators go straight to the parent, which holds and uses them; nothing is stored
    // here.
    super(templateRendererHelper, contextProviderSupportService);
  }

}
