/*
 * Prepares the blueprint context for a space created from a POM reference. When the form carries a
 * reference, it sets the create-pages veto that MavenPageCreationListener checks and stores the
 * version parsed from the reference, both before the parent provider runs. Afterwards it picks the
 * version-neutral title label: a localized text when an unversioned title is requested, otherwise
 * the template 'V${project-version}'.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Objects;

public class MavenSpaceContextProvider extends ProjectDocSpaceContextProvider
{
  private final ArtifactRepositoryService artifactRepositoryService;

  public MavenSpaceContextProvider(
      TemplateRendererHelper templateRendererHelper,
      ContextProviderSupportService support,
      ArtifactRepositoryService artifactRepositoryService)
  {
    super(templateRendererHelper, support);
    this.artifactRepositoryService = artifactRepositoryService;
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    // Objects.toString with a null default keeps a missing entry as null and turns any present
    // value into a string.
    final String pomReference = Objects.toString(
        blueprintContext.get(Constants.FORM_PARAMETER_POM_REF), null);
    if (pomReference != null)
    {
      blueprintContext.put("de.cytetix.projectdoc.create-pages-veto", "true");
      
      final String version = artifactRepositoryService.parseVersion(pomReference);
      // If no version can be parsed, project-version is not set here.
      if (version != null)
      {
        blueprintContext.put("project-version", version);
      }
    }

    final BlueprintContext parentContext =
        super.updateBlueprintContext(blueprintContext);

    final Object unversionedTitleRequested =
        parentContext.get("projectdoc-create-unversionedTitle");
    // Only the exact string 'true' counts; a Boolean true falls through to the else branch.
    if ("true".equals(unversionedTitleRequested))
    {
      final I18NBean i18n = user.createI18n();
      final String name = i18n.getText("projectdoc.doctype.version.versionInformation");
      
      parentContext.put(
          "projectdoc.extension.maven.doctype.version.label.version-neutral-title",
          name);
    }
    else
    {
      parentContext.put(
          "projectdoc.extension.maven.doctype.version.label.version-neutral-title",
          "V${project-version}");
    }

    return parentContext;
  }
}
