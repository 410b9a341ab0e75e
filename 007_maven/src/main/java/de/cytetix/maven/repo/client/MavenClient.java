package de.cytetix.maven.repo.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.manager.WagonManager;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.codehaus.classworlds.ClassWorld;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.codehaus.plexus.PlexusContainerException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

/**
 * Builds Maven projects from the POMs in the repositories of a {@link MavenConfiguration}, running
 * the Maven components in a container of their own. Only the configured repositories are fetched
 * from: repositories named by POMs and Maven's built-in central repository are served by the local
 * repository alone.
 */
public class MavenClient
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final MavenConfiguration configuration;

  private final DefaultPlexusContainer container;

  private final ArtifactFactory artifactFactory;

  private final MavenProjectBuilder projectBuilder;

  // ****************************** Initializer *******************************

  /**
   * Starts the Maven components found by the configuration's class loader.
   */
  public MavenClient(final MavenConfiguration configuration)
      throws PlexusContainerException, ComponentLookupException
  {
    this.configuration = configuration;
    container = new DefaultPlexusContainer();
    // The class world is built on the configuration's class loader, so the container finds the
    // Maven components visible to that loader.
    container.setClassWorld(
        new ClassWorld("plexus.core", configuration.getClassLoader()));
    // The container is initialized before it is started, and it is started before any lookup.
    container.initialize();
    container.start();

    final WagonManager wagonManager =
        (WagonManager) container.lookup(WagonManager.ROLE);
    // In offline mode nothing is transferred; artifacts must already be in the local repository.
    wagonManager.setOnline(!configuration.isOffline());
    // The pattern matches every repository but the configured ones. With ids a and b it reads
    // "*,!a,!b", and with none configured it is "*", which routes everything to the local
    // repository.
    final StringBuilder mirrorOf = new StringBuilder("*");
    for (final ArtifactRepository repository : configuration.getRemoteRepositories())
    {
      mirrorOf.append(",!").append(repository.getId());
    }
    wagonManager.addMirror("not-configured", mirrorOf.toString(),
        configuration.getLocalRepository().getUrl());

    artifactFactory = (ArtifactFactory) container.lookup(ArtifactFactory.ROLE);
    projectBuilder =
        (MavenProjectBuilder) container.lookup(MavenProjectBuilder.ROLE);
  }

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  public MavenConfiguration getConfiguration()
  {
    return configuration;
  }

  // --- business -------------------------------------------------------------

  /**
   * Looks up a Maven component of this client by its role.
   */
  public Object lookup(final String role) throws ComponentLookupException
  {
    return container.lookup(role);
  }

  /**
   * Builds the project (with parents, inheritance and interpolation) from a POM reference: either
   * coordinates <code>groupId:artifactId:version</code> or the URL of a POM file within one of the
   * configured repositories.
   *
   * @throws IllegalArgumentException if the reference names no POM in a configured repository.
   * @throws RepositoryException if the POM cannot be fetched or the project cannot be built.
   */
  public MavenProject createProjectFrom(final String pomReference)
  {
    final String[] gav = toCoordinates(pomReference);
    final Artifact artifact =
        artifactFactory.createProjectArtifact(gav[0], gav[1], gav[2]);
    try
    {
      // Parents, inheritance and interpolation are resolved against the same configured
      // repositories and local repository.
      return projectBuilder.buildFromRepository(artifact,
          configuration.getRemoteRepositories(),
          configuration.getLocalRepository(), false);
    }
    catch (final ProjectBuildingException e)
    {
      throw new RepositoryException(
          String.format("Cannot build project from POM '%s'.", pomReference), e);
    }
  }

  public MavenProjectStreamer createStreamer()
  {
    // Each call returns a new streamer.
    return new MavenProjectStreamer();
  }

  /**
   * Stops the Maven components.
   */
  public void stop()
  {
    // Disposes the container that backs every component looked up through this client.
    container.dispose();
  }

  /**
   * The coordinates of a POM URL are read from its path below the repository's URL:
   * <code>group/path/artifactId/version/artifactId-version.pom</code>.
   */
  private String[] toCoordinates(final String pomReference)
  {
    // Any reference not ending in ".pom" is read as coordinates, and a ".pom" reference never is.
    if (!pomReference.endsWith(".pom"))
    {
      final String[] gav = pomReference.split(":");
      // Exactly three parts are accepted. "g:a" or "g:a:1:jar" falls through to the exception.
      if (gav.length == 3)
      {
        return gav;
      }
    }
    else
    {
      final List<ArtifactRepository> repositories =
          new ArrayList<>(configuration.getRemoteRepositories());
      // The local repository is tried last, and the first repository whose root prefixes the URL
      // wins.
      repositories.add(configuration.getLocalRepository());
      for (final ArtifactRepository repository : repositories)
      {
        // Every root gets exactly one trailing slash, so ".../repo" and ".../repo/" match alike
        // and ".../repository/..." is not taken for ".../repo".
        final String root = StringUtils.removeEnd(repository.getUrl(), "/") + '/';
        if (pomReference.startsWith(root))
        {
          final String[] path = pomReference.substring(root.length()).split("/");
          // "org/example/alpha/1.0/alpha-1.0.pom" has 5 segments, so the index is 2 and gives
          // "org.example", "alpha", "1.0". The file name itself is not checked.
          final int artifactIndex = path.length - 3;
          // At least one group segment is required, so a path of 3 segments or fewer is rejected.
          if (artifactIndex > 0)
          {
            return new String[] {
                StringUtils.join(path, '.', 0, artifactIndex), path[artifactIndex],
                path[artifactIndex + 1] };
          }
        }
      }
    }
    // Reached for a wrong part count, for a URL below no repository root, or for a path too short.
    throw new IllegalArgumentException(String.format(
        "POM reference '%s' is neither groupId:artifactId:version nor the URL of a"
            + " POM in a configured repository.", pomReference));
  }
}
