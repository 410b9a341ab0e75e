/*
 * Loads the build metadata for the project in a ProjectDocContext at most once and caches it in
 * the context. The POM's identifier resolves the artifact, and BuildmetadataPropertiesHelper reads
 * it. The result is stored under the key that CreateBuildmetadataDocument later reads.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.build;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;

import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps the context provider to load the buildmetadata.
 */
public class BuildmetadataContextProviderHelper
{

  private static final Logger LOG =
      LoggerFactory.getLogger(BuildmetadataContextProviderHelper.class);

  private final ArtifactRepositoryService artifactRepositoryService;

  public BuildmetadataContextProviderHelper(
      final ArtifactRepositoryService artifactRepositoryService)
  {
    this.artifactRepositoryService = artifactRepositoryService;
  }

  public boolean readBuildmetadata(final ProjectDocContext context)
  {
    // When metadata is already loaded it is kept, and true is returned without touching the
    // repository again.
    if (null == context.get("de.cytetix.projectdoc.projects.buildmetadata"))
    {
      final MavenProject project =
          (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
      if (null == project)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Cannot find resolved project object model (POM), which is required "
                  + "to determine the artifact identifier for reading the buildmetadata.");
        }

        // False signals only a missing POM, meaning no load was attempted.
        return false;
      }

      final String gavString = project.getId();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Preparing to read buildmetadata for {}.", gavString);
      }

      try
      {
        final ArchiveExtractor extractor =
            artifactRepositoryService.resolveFromGav(gavString);
        final BuildmetadataPropertiesHelper loader =
            new BuildmetadataPropertiesHelper(extractor);
        final BuildmetadataProperties properties = loader.load();
        context.put("de.cytetix.projectdoc.projects.buildmetadata", properties);
      }
      catch (final Exception e)
      {
        // Any failure to resolve or read leaves the context without metadata but still returns
        // true, so true does not mean that properties are present.
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cannot create buildmetadata for project '{}': {}",
              gavString, e.getMessage());
        }
      }
    }

    return true;
  }
}
