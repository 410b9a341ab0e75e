package de.cytetix.maven.repo.artifact;

import de.cytetix.maven.repo.client.MavenClient;
import de.cytetix.maven.repo.client.MavenConfiguration;
import de.cytetix.maven.repo.client.RepositoryException;

import java.io.IOException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

/**
 * Resolves the main archive of an artifact from the repositories of a {@link MavenClient} into its
 * local repository.
 */
public class ArchiveClient
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final MavenClient mavenClient;

  /**
   * Set by start. Until start has run, resolveFromGav fails with a NullPointerException.
   */
  private ArtifactFactory artifactFactory;

  private ArtifactResolver artifactResolver;

  // ****************************** Initializer *******************************

  public ArchiveClient(final MavenClient mavenClient)
  {
    this.mavenClient = mavenClient;
  }

  // *********************************** API **********************************

  // --- business -------------------------------------------------------------

  /**
   * Looks up the Maven components on the client; call before resolving.
   */
  public void start() throws ComponentLookupException
  {
    artifactFactory = (ArtifactFactory) mavenClient.lookup(ArtifactFactory.ROLE);
    artifactResolver =
        (ArtifactResolver) mavenClient.lookup(ArtifactResolver.ROLE);
  }

  /**
   * Resolves the main archive of an artifact.
   *
   * @param gavString the identifier of a project,
   *          <code>groupId:artifactId:packaging:version</code>. The archive of packaging
   *          <code>maven-plugin</code> or <code>bundle</code> is a JAR file.
   * @return the extractor on the archive.
   * @throws IllegalArgumentException if the identifier has not four parts.
   * @throws ArtifactNotFoundException if no repository holds the archive.
   * @throws IOException if the resolved archive cannot be read.
   * @throws RepositoryException if the archive cannot be transferred.
   */
  public ArchiveExtractor resolveFromGav(final String gavString)
      throws ArtifactNotFoundException, IOException
  {
    // split drops trailing empty parts, so "g:a:jar:" yields 3 parts and is rejected. A classifier
    // such as "g:a:jar:c:1" yields 5 and is rejected too.
    final String[] gav = gavString.split(":");
    if (gav.length != 4)
    {
      throw new IllegalArgumentException(String.format(
          "Identifier '%s' is not groupId:artifactId:packaging:version.", gavString));
    }
    // Only "bundle" is renamed. Every other packaging, "maven-plugin" included, is passed on
    // unchanged as the type.
    final String type = "bundle".equals(gav[2]) ? "jar" : gav[2];
    // The fourth part is the version, and it goes in before the type.
    final Artifact artifact =
        artifactFactory.createBuildArtifact(gav[0], gav[1], gav[3], type);
    final MavenConfiguration configuration = mavenClient.getConfiguration();
    try
    {
      artifactResolver.resolve(artifact, configuration.getRemoteRepositories(),
          configuration.getLocalRepository());
    }
    catch (final ArtifactResolutionException e)
    {
      // Only ArtifactResolutionException is wrapped. A missing archive reaches the caller as
      // ArtifactNotFoundException.
      throw new RepositoryException(
          String.format("Cannot resolve archive artifact '%s'.", gavString), e);
    }
    // After resolve, the artifact's file lies in the local repository.
    return new ArchiveExtractor(artifact.getFile());
  }
}
