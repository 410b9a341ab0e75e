/*
 * Contract for fetching Maven artifacts: parse a version from a reference string, build a project
 * model from a POM reference, create a project streamer, and resolve an archive from coordinates.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.client.MavenProjectStreamer;
import de.cytetix.maven.repo.client.RepositoryException;

import javax.annotation.CheckForNull;

import org.apache.maven.project.MavenProject;

public interface ArtifactRepositoryService
{
  /**
   * Returns null when no version can be parsed from the string.
   */
  @CheckForNull
  String parseVersion(String anyString);

  MavenProject createProjectFrom(String anyString)
      throws RepositoryException, IllegalArgumentException, NullPointerException;

  MavenProjectStreamer createStreamer();

  ArchiveExtractor resolveFromGav(String gavString)
      throws RepositoryException, NullPointerException, IllegalArgumentException;
}
