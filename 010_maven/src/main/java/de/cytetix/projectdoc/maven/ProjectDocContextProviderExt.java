/*
 * Extends the projectdoc context provider without adding behaviour: the constructor passes the
 * template renderer helper and support service straight to the parent, so all context handling is
 * inherited.
 */
package de.cytetix.projectdoc.maven;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

/**
 * An example of manipulating the context of pre-defined content blueprints.
 */
public class ProjectDocContextProviderExt extends ProjectDocContextProvider
{
  public ProjectDocContextProviderExt(
      final TemplateRendererHelper templateRendererHelper,
      final ContextProviderSupportService supportService)
  {
    super(templateRendererHelper, supportService);
  }
}
