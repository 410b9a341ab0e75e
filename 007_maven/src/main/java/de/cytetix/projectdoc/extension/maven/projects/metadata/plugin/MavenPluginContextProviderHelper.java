/*
 * Connects the Maven project stored in the context to plugin report generation. create resolves
 * the project's artifact through the repository service and loads the plugin descriptor from the
 * resolved archive. It stores the descriptor under the same key string that
 * CreatePluginReportDocument reads. read hands the whole context to the page builder, which skips
 * generation when no descriptor is present, so create has to run first. Both methods expect a
 * MavenProject under the pom key and report the outcome as a boolean instead of throwing.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.client.RepositoryException;
import de.cytetix.maven.repo.plugin.PluginDescriptorHelper;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;

import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Maven plugin descriptor into the context and builds the plugin
 * report pages.
 */
public class MavenPluginContextProviderHelper
{
  // ** Constants *****************************************************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(MavenPluginContextProviderHelper.class);

  // ** Instance Variables ***********************************************

  private final ArtifactRepositoryService artifactRepositoryService;

  /**
   * Page builder that read delegates to; it picks up the descriptor stored by create from the
   * shared context.
   */
  private final MavenPluginReportBuilderPages pageBuilder;

  // ** Constructors *****************************************************

  /**
   * The default constructor for Dependency Injection.
   * 
   * @param artifactRepositoryService
   *          The repository to resolve artifacts.
   * @param pageBuilder
   *          The builder to create the plugin report pages.
   */
  public MavenPluginContextProviderHelper(
      final ArtifactRepositoryService artifactRepositoryService,
      final MavenPluginReportBuilderPages pageBuilder)
  {
    this.artifactRepositoryService = artifactRepositoryService;
    this.pageBuilder = pageBuilder;
  }

  // ** Methods **********************************************************

  public boolean create(final ProjectDocContext context)
  {
    final MavenProject project =
        (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
    if (null == project)
    {
      return false;
    }

    // MavenProject.getId yields groupId:artifactId:packaging:version, and that string is passed
    // unchanged to resolveFromGav.
    final String gavString = project.getId();
    try
    {
      final ArchiveExtractor extractor =
          artifactRepositoryService.resolveFromGav(gavString);
      final PluginDescriptorHelper loader = new PluginDescriptorHelper(extractor);
      final PluginDescriptor descriptor = loader.loadDescriptor();
      // A null descriptor is not treated as an error: nothing is put into the context, and false
      // tells the caller there is no plugin to report.
      if (descriptor == null)
      {
        return false;
      }

      context.put("de.cytetix.projectdoc.projects.maven.plugin.descriptor",
          descriptor);
      return true;
    }
    catch (final RepositoryException e)
    {
      // Repository errors are logged with their stack trace and turned into false, so they never
      // propagate out of create.
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot read Maven plugin descriptor: " + e.getMessage(), e);
      }
      return false;
    }
  }

  public boolean read(final ProjectDocContext context)
  {
    final MavenProject project =
        (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
    // As in create, a missing Maven project ends the call with false before the builder is
    // touched.
    if (null == project)
    {
      return false;
    }

    try
    {
      pageBuilder.createPages(context);
      return true;
    }
    catch (final RepositoryException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot generate Maven plugin report: " + e.getMessage(), e);
      }
      return false;
    }
  }
}
