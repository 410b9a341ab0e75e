/*
 * Creates or updates the project version page. The page is titled "V" plus the version from the
 * context, or gets a localized version-neutral title and description when the unversioned flag is
 * set. Creation is skipped when the context holds no version. The page is created without a parent
 * and is stored back in the context. `manipulate` adds the POM's group and artifact ids as page
 * properties.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata;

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

import java.util.Objects;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.project.MavenProject;

/**
 * Create the project version page.
 */
class CreateVersionDocument extends CreateDocument
{
  /**
   * Only forwards the shared services; this class keeps no state of its own.
   */
  CreateVersionDocument(final I18NBean i18n,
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
   * The flag must be the String "true"; any other value or type falls through. Otherwise version
   * "1.2.0" yields "V1.2.0".
   */
  @Override
  protected String calcDocumentName(final ProjectDocContext context)
  { 
    final Object unversionedTitleRequested = context.get("projectdoc-create-unversionedTitle");
    if ("true".equals(unversionedTitleRequested))
    {
      final String versionNeutralTitle =
          i18n.getText("projectdoc.extension.maven.doctype.version.label.version-neutral-title");
      return versionNeutralTitle;
    }
    
    final String version = Objects.toString(context.get("project-version"), null);
    final String documentName = 'V' + version;
    return documentName;
  }

  /**
   * Reuses the computed document name as the title unless the unversioned flag is set.
   */
  @Override
  protected String createTitle(ProjectDocContext context, Page parentPage,
      String documentName)
  {
    final Object unversionedTitleRequested = context.get("projectdoc-create-unversionedTitle");
    if ("true".equals(unversionedTitleRequested))
    {
      final String versionNeutralTitle =
          i18n.getText("projectdoc.extension.maven.doctype.version.label.version-neutral-title");
      return versionNeutralTitle;
    }
    return documentName;
  }

  /**
   * With the flag set, the description is the fixed "current" text; otherwise the version is
   * inserted into the standard localized text.
   */
  @Override
  protected String calcDocumentShortDescription(ProjectDocContext context)
  {
    final Object unversionedTitleRequested = context.get("projectdoc-create-unversionedTitle");
    if ("true".equals(unversionedTitleRequested))
    {
      final String versionNeutralTitle =
          i18n.getText("projectdoc.doctype.version.shortDescription.current");
      return versionNeutralTitle;
    }
    
    final String version = Objects.toString(context.get("project-version"), null);
    return i18n.getText("projectdoc.doctype.version.shortDescription.standard", new Object[] {version});
  }

  /**
   * Returns null without touching pages when the version is blank.
   */
  @Override
  public Page create(final ProjectDocContext context,
      final String metadataTemplate, final Page parentPage)
      throws BlueprintException
  {
    final String version = Objects.toString(context.get("project-version"), null);
    if (StringUtils.isBlank(version))
    {
      return null;
    }

    // Passes null instead of the given parent page.
    final Page page = createOrUpdate(context, metadataTemplate, null);
    // Stores the page in the shared context so later code can reach it through this key.
    context.put("projectdoc.pages.version", page);
    return page;
  }

  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    // Delegates to the inherited blueprint-based creation with no version check.
    return internalCreatePage(context, blueprintKey, templateKey, parentPage);
  }

  /**
   * Returns null when the context has no POM; otherwise the manipulator carries only the group and
   * artifact ids.
   */
  @Override
  @CheckForNull
  protected PageManipulator manipulate(final ProjectDocContext context,
      final Page page)
  {
    final MavenProject project =
        (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
    if (project != null)
    {    
      final PageManipulator manipulator;
      manipulator = PageManipulator.from(page);
      
      final String groupId = project.getGroupId();
      final String artifactId = project.getArtifactId();
      manipulator.addProperty("project-group-id", groupId);
      manipulator.addProperty("project-artifact-id", artifactId);
      
      return manipulator;
    }
    
    return null;
  }
}
