/*
 * Extends the projectdoc page context provider so that, after the parent has filled the blueprint
 * context, a ProjectCreationService adds its own entries. The service receives the context wrapped
 * in a ProjectDocBlueprintContextAdapter, while the parent's context object, not the adapter, is
 * what gets returned to the caller.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocBlueprintContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectCreationService;

public class MavenPageContextProvider extends ProjectDocContextProvider
{
  private final ProjectCreationService service;

  public MavenPageContextProvider(
      TemplateRendererHelper templateRendererHelper,
      ContextProviderSupportService support,
      ProjectCreationService service)
  {
    super(templateRendererHelper, support);

    this.service = service;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    // The parent runs first so the service sees the entries the parent added.
    final BlueprintContext parentContext =
        super.updateBlueprintContext(blueprintContext);

    final ProjectDocContext context =
        new ProjectDocBlueprintContextAdapter(parentContext);

    service.updateBlueprintContext(context);

    return parentContext;
  }
}
