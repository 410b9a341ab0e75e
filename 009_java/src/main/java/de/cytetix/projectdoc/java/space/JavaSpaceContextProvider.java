/*
 * Provides the blueprint context for creating a Java space by reusing the Maven space provider;
 * the constructor forwards all three collaborators and the context hook adds nothing of its own.
 */
package de.cytetix.projectdoc.java.space;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;
import de.cytetix.projectdoc.extension.maven.projects.MavenSpaceContextProvider;

public class JavaSpaceContextProvider extends MavenSpaceContextProvider
{
  public JavaSpaceContextProvider(TemplateRendererHelper templateRendererHelper,
      ContextProviderSupportService support,
      ArtifactRepositoryService artifactRepositoryService)
  {
    super(templateRendererHelper, support, artifactRepositoryService);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    // The context comes entirely from the Maven provider and is returned as is, so any
    // Java-specific entries would belong between these two steps.
    final BlueprintContext updatedBlueprintContext =
        super.updateBlueprintContext(blueprintContext);

    return updatedBlueprintContext;
  }
}
