/*
 * Builds the Maven client configuration from settings.xml in the .m2 directory under the
 * embedder's user home when that file exists and is readable; otherwise only the class loader is
 * set on the builder. From the settings it takes the offline flag, the local repository, the
 * repositories of each active profile, and the property ignore patterns of the profile with id
 * "de.cytetix.projectdoc". Reading the settings needs an empty temporary global settings file and
 * two system properties pointing at the global and user files. An exception while reading settings
 * is logged, and the partly filled builder is still built, so a bad settings file does not stop
 * setup.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import com.opensymphony.util.FileUtils;

import de.cytetix.maven.repo.client.MavenConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.artifact.repository.layout.LegacyRepositoryLayout;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderConsoleLogger;
import org.apache.maven.embedder.PlexusLoggerAdapter;
import org.apache.maven.settings.DefaultMavenSettingsBuilder;
import org.apache.maven.settings.Profile;
import org.apache.maven.settings.Repository;
import org.apache.maven.settings.RepositoryPolicy;
import org.apache.maven.settings.Settings;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MavenConfigurator
{
  private static final Logger LOG = LoggerFactory.getLogger(MavenConfigurator.class);

  /**
   * Resolved once, when the class loads.
   */
  static final File MAVEN_HOME = new File(MavenEmbedder.userHome, ".m2");

  ExtendedMavenConfiguration createMavenConfig()
  {
    // The client gets the class loader that loaded MavenConfiguration.
    final ClassLoader classLoader = MavenConfiguration.class.getClassLoader();
    final MavenConfiguration.Builder builder =
        new MavenConfiguration.Builder().withClassLoader(classLoader);
    final ExtendedMavenConfiguration xconfig = new ExtendedMavenConfiguration();

    // A missing home directory or unreadable settings file skips every settings step.
    if (MAVEN_HOME.exists())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Maven home: {}", MAVEN_HOME.getAbsolutePath());
      }

      final File settingsFile = new File(MAVEN_HOME, "settings.xml");
      if (settingsFile.canRead())
      {
        LOG.debug("Maven settings: {}", settingsFile.getAbsolutePath());

        try
        {
          final DefaultMavenSettingsBuilder settingsBuilder =
              createBuilder(settingsFile);

          final Settings settings = settingsBuilder.buildSettings(settingsFile);

          // Builder steps run in order, so a failure in a later step keeps what earlier steps
          // already set, such as the offline flag.
          builder.withOffline(settings.isOffline());

          final ArtifactRepositoryLayout defaultLayout = new DefaultRepositoryLayout();
          setLocalRepository(builder, settings, defaultLayout);
          addRemoteRepositories(builder, settings, defaultLayout);

          addProjectdocProfile(xconfig, settings);
        }
        catch (IOException e)
        {
          LOG.warn("Cannot read settings file to determine local and remote "
              + "repositories: {}", e.getMessage());
        }
        catch (XmlPullParserException e)
        {
          LOG.warn("Cannot parse settings file to determine local and remote "
              + "repositories: {}", e.getMessage());
        }
        catch (Exception e)
        {
          LOG.warn("Cannot take settings file into account: {}", e);
        }
      }
    }

    final MavenConfiguration config = builder.build();

    xconfig.setMavenConfiguration(config);
    return xconfig;
  }

  /**
   * Reads ignore patterns for property keys and values from the profile with id
   * "de.cytetix.projectdoc", whether or not it is active. Each pattern is the text of an item
   * element, for example <item>secret.*</item>.
   */
  private void addProjectdocProfile(ExtendedMavenConfiguration xconfig,
      Settings settings)
  {
    final List<Profile> profiles = settings.getProfiles();

    for (Profile profile : profiles)
    {
      // Every profile with this id is processed, so patterns from duplicate profiles accumulate.
      if ("de.cytetix.projectdoc".equals(profile.getId()))
      {
        final Properties properties = profile.getProperties();

        final String ignorePropertyKeys =
            properties.getProperty("ignore-property-keys");
        if (StringUtils.isNotBlank(ignorePropertyKeys))
        {
          // Jsoup parses the value as HTML, so '<item>secret.*</item><item>token</item>' yields
          // two patterns; text() normalizes whitespace, and text outside item elements is ignored.
          final Document document = Jsoup.parse(ignorePropertyKeys);
          for (Element item : document.getElementsByTag("item"))
          {
            final String pattern = item.text();
            xconfig.addKeyPattern(pattern);
          }
        }

        final String ignorePropertyValues =
            properties.getProperty("ignore-property-values");
        if (StringUtils.isNotBlank(ignorePropertyValues))
        {
          final Document document = Jsoup.parse(ignorePropertyValues);
          for (Element item : document.getElementsByTag("item"))
          {
            final String pattern = item.text();
            xconfig.addValuePattern(pattern);
          }
        }
      }
    }
  }

  private DefaultMavenSettingsBuilder createBuilder(File settingsFile)
  {
    final File globalSettings = createGlobalSettingsFile();
    // These JVM-wide system properties are set before the builder is initialized and stay set for
    // the rest of the process.
    System.setProperty("org.apache.maven.global-settings",
        globalSettings.getAbsolutePath());
    System.setProperty("org.apache.maven.user-settings",
        settingsFile.getAbsolutePath());

    final DefaultMavenSettingsBuilder settingsBuilder =
        new DefaultMavenSettingsBuilder();
    settingsBuilder.enableLogging(
        new PlexusLoggerAdapter(new MavenEmbedderConsoleLogger()));
    settingsBuilder.initialize();
    return settingsBuilder;
  }

  private File createGlobalSettingsFile()
  {
    try
    {
      // A new temporary file is created on each call and deleted on JVM exit; it holds only an
      // empty settings element.
      final File globalSettings =
          File.createTempFile("global-settings.xml", ".xml");
      globalSettings.deleteOnExit();

      FileUtils.write(globalSettings, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "\n<settings\n"
          + "  xmlns=\"http://maven.apache.org/SETTINGS/1.0.0\"\n"
          + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
          + "  xsi:schemaLocation=\"http://maven.apache.org/SETTINGS/1.0.0 "
          + "http://maven.apache.org/xsd/settings-1.0.0.xsd\">\n" + "</settings>\n");
      return globalSettings;
    }
    catch (Exception e)
    {
      // Wrapped as unchecked; the catch-all in createMavenConfig logs it.
      throw new IllegalStateException("Cannot create global settings file.", e);
    }
  }

  private void setLocalRepository(final MavenConfiguration.Builder builder,
      final Settings settings, final ArtifactRepositoryLayout defaultLayout)
  {
    String localRepository = settings.getLocalRepository();
    LOG.debug("Maven local repository: {}", localRepository);
    if (!localRepository.startsWith("file:"))
    {
      localRepository = "file://" + localRepository;
    }
    final DefaultArtifactRepository repo =
        new DefaultArtifactRepository("local", localRepository, defaultLayout);
    builder.withLocalRepository(repo);
  }

  private void addRemoteRepositories(final MavenConfiguration.Builder builder,
      Settings settings, final ArtifactRepositoryLayout defaultLayout)
  {
    // Only profiles listed as active in the settings are consulted here.
    final List<String> activeProfileNames = settings.getActiveProfiles();
    LOG.debug("Maven settings provides {} active profiles.",
        String.valueOf(activeProfileNames.size()));

    final Map<String, Profile> profiles = settings.getProfilesAsMap();

    for (String profileName : activeProfileNames)
    {
      final Profile profile = profiles.get(profileName);

      // An active profile name with no matching profile is logged and skipped.
      if (profile == null)
      {
        LOG.warn("Cannot find active profile '{}'. Skipping ...", profileName);
        continue;
      }

      final List<Repository> repositories = profile.getRepositories();
      LOG.debug("Maven settings profile {} provides {} repositories.",
          profile.getId(), String.valueOf(repositories.size()));

      for (Repository repo : repositories)
      {
        // Layout 'legacy' selects the legacy layout; any other value, including null, uses the
        // shared default layout.
        final ArtifactRepositoryLayout layout =
            "legacy".equals(repo.getLayout()) ? new LegacyRepositoryLayout()
                : defaultLayout;
        // Remote repositories are M3ArtifactRepository instances, whose isUniqueVersion always
        // returns true.
        final ArtifactRepository remoteRepository = new M3ArtifactRepository(
            repo.getId(), repo.getUrl(), layout, mapPolicy(repo.getSnapshots()),
            mapPolicy(repo.getReleases()));
        LOG.debug("  Maven remote repository: {}", remoteRepository);
        builder.addRemoteRepository(remoteRepository);
      }
    }
  }

  /**
   * The mapped policy is enabled whatever the settings say; a missing policy element gives an
   * enabled policy with null update and checksum policies.
   */
  private static ArtifactRepositoryPolicy mapPolicy(
      final RepositoryPolicy settingsPolicy)
  {
    if (settingsPolicy == null)
    {
      return new ArtifactRepositoryPolicy(true, null, null);
    }
    final ArtifactRepositoryPolicy policy =
        new ArtifactRepositoryPolicy(true, settingsPolicy.getUpdatePolicy(),
            settingsPolicy.getChecksumPolicy());
    return policy;
  }
}
