package de.cytetix.maven.repo.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;

/**
 * The configuration of a {@link MavenClient}: the class loader to find the Maven components with,
 * the offline flag, the local repository and the remote repositories to fetch from. The
 * repositories are handed out as given, so changes to their state (such as the blacklist flag) are
 * seen by the client.
 */
public final class MavenConfiguration
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final ClassLoader classLoader;

  private final boolean offline;

  private final ArtifactRepository localRepository;

  private final List<ArtifactRepository> remoteRepositories;

  // ****************************** Initializer *******************************

  private MavenConfiguration(final Builder builder)
  {
    this.classLoader = builder.classLoader;
    this.offline = builder.offline;
    this.localRepository = builder.localRepository;
    this.remoteRepositories =
        Collections.unmodifiableList(new ArrayList<>(builder.remoteRepositories));
  }

  // ****************************** Inner Classes *****************************

  /**
   * Builds the configuration. Without a class loader the one of this library is used, without a
   * local repository the user's default one (<code>~/.m2/repository</code>).
   */
  public static final class Builder
  {
    private ClassLoader classLoader = MavenConfiguration.class.getClassLoader();

    private boolean offline;

    private ArtifactRepository localRepository;

    private final List<ArtifactRepository> remoteRepositories = new ArrayList<>();

    public Builder withClassLoader(final ClassLoader classLoader)
    {
      this.classLoader = classLoader;
      return this;
    }

    public Builder withOffline(final boolean offline)
    {
      this.offline = offline;
      return this;
    }

    public Builder withLocalRepository(final ArtifactRepository localRepository)
    {
      this.localRepository = localRepository;
      return this;
    }

    public Builder addRemoteRepository(final ArtifactRepository remoteRepository)
    {
      remoteRepositories.add(remoteRepository);
      return this;
    }

    public MavenConfiguration build()
    {
      if (localRepository == null)
      {
        final File directory =
            new File(System.getProperty("user.home"), ".m2/repository");
        localRepository = new DefaultArtifactRepository("local",
            "file://" + directory.getAbsolutePath(), new DefaultRepositoryLayout());
      }
      return new MavenConfiguration(this);
    }
  }

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public boolean isOffline()
  {
    return offline;
  }

  public ArtifactRepository getLocalRepository()
  {
    return localRepository;
  }

  public List<ArtifactRepository> getRemoteRepositories()
  {
    return remoteRepositories;
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("offline=").append(offline).append(", local=")
        .append(localRepository.getUrl()).append(", remote=[");
    for (final ArtifactRepository repository : remoteRepositories)
    {
      buffer.append(' ').append(repository.getId()).append('=')
          .append(repository.getUrl());
    }
    return buffer.append(" ]").toString();
  }
}
