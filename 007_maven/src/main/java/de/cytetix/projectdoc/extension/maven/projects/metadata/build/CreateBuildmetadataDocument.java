/*
 * Creates or updates the build metadata page of a Maven project and fills it with the properties
 * that BuildmetadataContextProviderHelper stored in the context. The page name and short
 * description come from localized texts of the I18NBean passed in. manipulate turns each property
 * into a page property marked as an automation value.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.build;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.project.MavenProject;

/**
 * Creates the buildmetadata page for a Maven project.
 */
public class CreateBuildmetadataDocument extends CreateDocument
{

  public CreateBuildmetadataDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);
  }

  /**
   * The name text is looked up in the I18NBean given to the constructor, which
   * ProjectBuilderPagesSupport builds for the site default locale.
   */
  protected String calcDocumentName(final ProjectDocContext context)
  {
    return i18n.getText("projectdoc.doctype.metadata.buildmetadata.name");
  }

  protected String calcDocumentShortDescription(final ProjectDocContext context)
  {
    return i18n.getText(
        "projectdoc.doctype.metadata.buildmetadata.shortDescription");
  }

  // --- business -------------------------------------------------------------

  @Override
  public Page create(final ProjectDocContext context,
      final String metadataTemplate, final Page parentPage)
      throws BlueprintException
  {
    final MavenProject project =
        (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
    // Without a POM no page is created or updated and null is returned; ProjectBuilderPagesSupport
    // ignores the return value and moves on.
    if (project == null)
    {
      return null;
    }

    return createOrUpdate(context, metadataTemplate, parentPage);
  }

  public Page create(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    // Unlike the other create method, this overload skips the POM check and passes separate
    // blueprint and template keys straight through.
    return internalCreatePage(context, blueprintKey, templateKey, parentPage);
  }

  // --- manipulations --------------------------------------------------------

  @CheckForNull
  protected PageManipulator manipulate(final ProjectDocContext context,
      final Page page)
  {
    final BuildmetadataProperties properties =
        (BuildmetadataProperties) context
            .get("de.cytetix.projectdoc.projects.buildmetadata");
    // Returns null when no build metadata was stored, for instance when resolving the artifact
    // failed; entries with blank keys are skipped, while null or empty values are still added.
    if (properties != null)
    {
      final PageManipulator manipulator = PageManipulator.from(page);
      for (final Map.Entry<String, String> entry : properties)
      {
        final String key = entry.getKey();
        if (StringUtils.isNotBlank(key))
        {
          final String value = entry.getValue();
          manipulator.addProperty(key, value, "automation-value");
        }
      }
      return manipulator;
    }
    return null;
  }

}
