/*
 * Wraps a Maven client configuration with two lists of regular expressions that reject project
 * property keys and values, and can clear the blacklisted flag on repositories. Patterns are
 * compiled when they are added, so an invalid expression throws PatternSyntaxException at that
 * point. acceptKey and acceptValue return false as soon as any pattern matches; with no patterns
 * every input is accepted.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import de.cytetix.maven.repo.client.MavenConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExtendedMavenConfiguration
{
  private static final Logger LOG = LoggerFactory.getLogger(ExtendedMavenConfiguration.class);

  private MavenConfiguration mavenConfiguration;

  private final List<Pattern> keyPatterns = new ArrayList<>();

  private final List<Pattern> valuePatterns = new ArrayList<>();

  public MavenConfiguration getMavenConfiguration()
  {
    return mavenConfiguration;
  }

  public void setMavenConfiguration(MavenConfiguration mavenConfiguration)
  {
    this.mavenConfiguration = mavenConfiguration;
  }

  public void addKeyPattern(String pattern)
  {
    keyPatterns.add(Pattern.compile(pattern));
  }

  public void addValuePattern(String pattern)
  {
    valuePatterns.add(Pattern.compile(pattern));
  }

  public boolean acceptKey(String key)
  {
    return accept(keyPatterns, key);
  }

  public boolean acceptValue(String value)
  {
    return accept(valuePatterns, value);
  }

  /**
   * Uses matches(), so a pattern must cover the whole input: 'secret.*' rejects 'secret.token' but
   * not 'my.secret'.
   */
  private boolean accept(List<Pattern> patterns, String input)
  {
    for (Pattern pattern : patterns)
    {
      Matcher matcher = pattern.matcher(input);
      if (matcher.matches())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Requires setMavenConfiguration to have been called first, since it reads the local and remote
   * repositories from that configuration.
   */
  public void unblacklist()
  {
    ArtifactRepository local = mavenConfiguration.getLocalRepository();
    if (local != null && local.isBlacklisted())
    {
      LOG.info("Local repository has been blacklisted. "
          + "I will auto-unblacklist it now.");
      local.setBlacklisted(false);
    }

    for (ArtifactRepository repo : mavenConfiguration.getRemoteRepositories())
    {
      if (repo.isBlacklisted())
      {
        LOG.info("Remote repository {}/{} has been blacklisted. "
            + "I will auto-unblacklist it now.", repo.getId(), repo.getKey());
        repo.setBlacklisted(false);
      }
    }
  }
}
