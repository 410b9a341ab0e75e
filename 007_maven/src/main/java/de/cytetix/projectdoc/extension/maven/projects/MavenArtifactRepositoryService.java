/*
 * Builds a Maven client from the user's settings at construction, then uses it to create project
 * models from POM references and to resolve archive artifacts from coordinates. The constructor
 * runs MavenConfigurator, wraps its configuration in a MavenClient and starts an ArchiveClient on
 * top of it; destroy stops the Maven client when Spring disposes the bean. After each successful
 * project creation or archive resolution, blacklisted repositories are unblacklisted so later
 * lookups still consult them. Project properties whose key or value matches a configured ignore
 * pattern are removed before the project is returned.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import de.cytetix.maven.repo.artifact.ArchiveClient;
import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.client.MavenClient;
import de.cytetix.maven.repo.client.MavenProjectStreamer;
import de.cytetix.maven.repo.client.RepositoryException;
import de.cytetix.projectdoc.extension.maven.projects.parser.PomReferenceParser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * The service provides access to a Maven repository to fetch artifacts.
 */
public class MavenArtifactRepositoryService
    implements ArtifactRepositoryService, DisposableBean
{
  private final static Logger LOG =
      LoggerFactory.getLogger(MavenArtifactRepositoryService.class);

  private final MavenClient mavenClient;
  
  private final ExtendedMavenConfiguration xconfig;
  
  private final ArchiveClient archiveClient;

  /**
   * Any failure during setup propagates, so the bean is not created at all.
   */
  public MavenArtifactRepositoryService() throws Exception
  {
    final MavenConfigurator configurator = new MavenConfigurator();
    xconfig = configurator.createMavenConfig();
    
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Starting Maven Client within Artifact Repository Service: "
          + xconfig.getMavenConfiguration());
    }
    mavenClient = new MavenClient(xconfig.getMavenConfiguration());
    archiveClient = new ArchiveClient(mavenClient);
    archiveClient.start();
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Started Maven Client within Artifact Repository Service successfully "
              + "on {}.", MavenConfigurator.MAVEN_HOME.getAbsolutePath());
    }
  }

  @Override
  public void destroy() throws Exception
  {
    mavenClient.stop();
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Stopped Maven Client within Artifact Repository Service successfully.");
    }
  }
  
  @SuppressFBWarnings(value = "EI_EXPOSE_REP")
  public ExtendedMavenConfiguration getXconfig()
  {
    return xconfig;
  }

  /**
   * Parses the version part from a string.
   * 
   * @param anyString
   *          the string to parse a version from.
   * @return the version part or <code>null</code> if nothing can be parsed.
   */
  @Override
  @CheckForNull
  public String parseVersion(String anyString)
  {
    // Blank input, including null, returns null without creating a parser.
    if (StringUtils.isBlank(anyString))
    {
      return null;
    }
    else
    {
      final PomReferenceParser parser = new PomReferenceParser();
      final String version = parser.parseVersion(anyString);
      return version;
    }
  }

  /**
   * Creates the project from the project descriptor of a POM reference.
   * 
   * @param anyString
   *          the reference to the POM to fetch the content from.
   * @return the project created from the POM.
   * @throws RepositoryException
   *           if fetching the POM failed.
   */
  @Override
  public MavenProject createProjectFrom(String anyString)
      throws RepositoryException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Starting to create POM from {}.", anyString);
    }
    final MavenProject project = mavenClient.createProjectFrom(anyString);

    // Strips properties matching the ignore patterns before the project is handed out.
    clean(project);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Created project from POM for {} successfully: {}", anyString,
          project.getArtifactId());
    }

    // Reached only when creation succeeded; an exception from the client skips it.
    unblacklist();

    return project;
  }

  private void clean(MavenProject project)
  {
    final Properties properties = project.getProperties();
    // stringPropertyNames returns a separate set of keys, so removing entries from properties
    // inside the loop does not disturb the iteration.
    for (String key : properties.stringPropertyNames())
    {
      if(key == null)
      {
        continue;
      }
      
      // A runtime failure on one property is logged, and the loop moves on to the next key.
      try
      {
        // A rejected key drops the property without checking its value.
        if (!xconfig.acceptKey(key))
        {
          properties.remove(key);
          continue;
        }
        
        final String value = properties.getProperty(key);
        if (!xconfig.acceptValue(value))
        {
          properties.remove(key);
        }
      }
      catch(RuntimeException e)
      {
        LOG.warn("Cannot handle property '{}': {}", key, e.getMessage());
      }
    }
    
  }

  @Override
  public MavenProjectStreamer createStreamer()
  {
    return mavenClient.createStreamer();
  }

  @Override
  public ArchiveExtractor resolveFromGav(String gavString)
      throws RepositoryException, NullPointerException, IllegalArgumentException
  {
    // Both checked failures are wrapped in RepositoryException naming the coordinates, so callers
    // handle one exception type; unblacklist is skipped when resolution fails.
    try
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Starting to fetch archive artifact from {}.", gavString);
      }

      final ArchiveExtractor archive =
          archiveClient.resolveFromGav(gavString);
      
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetched archive artifact for {} successfully.", gavString);
      }

      unblacklist();

      return archive;
    }
    catch (ArtifactNotFoundException e)
    {
      throw new RepositoryException(
          String.format("Cannot find archive artifact for '%s'.", gavString),
          e);
    }
    catch (IOException e)
    {
      throw new RepositoryException(
          String.format("Cannot read from archive artifact '%s'", gavString),
          e);
    }
  }

  /**
   * Resets the blacklisted flag on the local repository and on every remote repository of the
   * configuration.
   */
  public void unblacklist()
  {
    xconfig.unblacklist();
  }
}
