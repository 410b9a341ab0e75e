/*
 * Fills a page-creation context with data from a Maven project. updateBlueprintContext takes the
 * project from the context entry "de.cytetix.projectdoc.projects.pom", or else builds it with
 * ContextProviderHelper.applyPom. It sets the page-creation flag when a project is found and then
 * always reads build metadata. updateVersionBlueprintContext runs that step first. It then derives
 * the version page's name, title and short description from the project version in the same shared
 * context.
 */
package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectCreationService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;
import de.cytetix.projectdoc.extension.maven.projects.metadata.build.BuildmetadataContextProviderHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the POM file to fill the blueprint context.
 */
public class PomCreationService implements ProjectCreationService
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Reference to the logging service.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(PomCreationService.class);

  /**
   * Service to access repositories.
   */
  private final ArtifactRepositoryService artifactRepositoryService;

  /**
   * Used only to create the localization bean for the default short description of a version page.
   */
  private final ProjectdocUser user;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param artifactRepositoryService
   *          Service to access repositories.
   * @param user
   *          the user in whose name the component should operate.
   */
  public PomCreationService(
      final ArtifactRepositoryService artifactRepositoryService,
      final ProjectdocUser user)
  {
    this.artifactRepositoryService = artifactRepositoryService;
    this.user = user;
  }

  // ****************************** Inner Classes *****************************

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  // --- to string ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  @Override
  public ProjectDocContext updateBlueprintContext(
      final ProjectDocContext blueprintContext)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Updating blueprint context with POM information in a UN-versioned context.");
    }

    // The create-pages flag is set only when a project is found; build metadata below is read in
    // both cases.
    final MavenProject project = loadProject(blueprintContext);
    if (project != null)
    {
      blueprintContext.put("de.cytetix.projectdoc.create-pages", "true");
    }

    final BuildmetadataContextProviderHelper buildmetadataHelper =
        new BuildmetadataContextProviderHelper(artifactRepositoryService);
    // Reads build metadata into the same context even when no project could be loaded.
    buildmetadataHelper.readBuildmetadata(blueprintContext);

    return blueprintContext;
  }

  private MavenProject loadProject(final ProjectDocContext blueprintContext)
  {
    final Object projectObject =
        blueprintContext.get("de.cytetix.projectdoc.projects.pom");
    // The instanceof test fails for both null and any other type, so both cases fall through to
    // loading the project via applyPom.
    if (projectObject instanceof MavenProject)
    {
      return (MavenProject) projectObject;
    }
    
    final ContextProviderHelper helper = new ContextProviderHelper(artifactRepositoryService);
    final MavenProject project = helper.applyPom(blueprintContext);
    return project;
  }

  public boolean updateVersionBlueprintContext(
      final ProjectDocContext blueprintContext)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Updating blueprint context with POM information in a versioned context.");
    }

    final ProjectDocContext contextWithProject =
        updateBlueprintContext(blueprintContext);

    // Reads the project back from the pom key after the update, so true is returned only when a
    // MavenProject is stored there; otherwise nothing is changed and false is returned.
    final Object projectObject =
        contextWithProject.get("de.cytetix.projectdoc.projects.pom");
    if (projectObject instanceof MavenProject)
    {
      final MavenProject project = (MavenProject) projectObject;
      final String version = project.getVersion();
      // A version of "1.2.0" yields the name "V1.2.0".
      final String name = 'V' + version;

      I18NBean i18n = null;

      final String originalName =
          (String) contextWithProject.get("projectdoc.doctype.common.name");
      // A blank name becomes "V" plus the version. A name equal to the raw version, e.g. "1.2.0",
      // becomes "V1.2.0". Any other name is kept as the user entered it.
      if (StringUtils.isBlank(originalName))
      {
        // The title is set on the context object and also stored under the "title" key so that
        // both lookups see the same value.
        contextWithProject.setTitle(name);
        contextWithProject.put("projectdoc.doctype.common.name", name);
        contextWithProject.put("title", name);
      }
      else if (originalName.equals(project.getVersion()))
      {
        final String normalizedName = 'V' + originalName;
        contextWithProject.setTitle(normalizedName);
        contextWithProject.put("projectdoc.doctype.common.name", normalizedName);
        contextWithProject.put("title", normalizedName);
      }

      final String originalShortDescription = (String) contextWithProject
          .get("projectdoc.doctype.common.shortDescription");
      if (StringUtils.isBlank(originalShortDescription))
      {
        // The localization bean is created only when a default description is actually needed.
        if (i18n == null)
        {
          i18n = user.createI18n();
        }
        // Looks up the standard version description with the project version as its single message
        // argument; a user-entered description is never overwritten.
        final String shortDescription = i18n.getText(
            "projectdoc.doctype.version.shortDescription.standard",
            new Object[] { version });
        contextWithProject.put("projectdoc.doctype.common.shortDescription",
            shortDescription);
      }

      return true;
    }

    return false;
  }

  // ****************************** Inner Classes *****************************
}
