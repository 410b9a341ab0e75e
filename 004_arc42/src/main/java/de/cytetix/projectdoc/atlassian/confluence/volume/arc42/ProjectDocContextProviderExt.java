/*
 * Gives the arc42 volume a blueprint context provider that adds no behaviour of its own and
 * inherits everything from its parent.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

/**
 * Sets contextual information for project documentation blueprints.
 *
 * @see ProjectDocContextProvider
 */
public class ProjectDocContextProviderExt
    extends ProjectDocContextProvider
{
  /**
   * Both collaborators must be supplied when the object is created.
   */
  public ProjectDocContextProviderExt(
      TemplateRendererHelper templateRendererHelper,
      ContextProviderSupportService contextProviderSupportService)
  {
    // Passes both arguments unchanged to the parent; this class keeps no state.
    super(templateRendererHelper, contextProviderSupportService);
  }
}
