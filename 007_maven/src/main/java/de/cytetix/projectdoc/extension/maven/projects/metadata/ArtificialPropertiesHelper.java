package de.cytetix.projectdoc.extension.maven.projects.metadata;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.project.MavenProject;

/**
 * Adds artificial properties that can be used by the web client to enrich the
 * value gathered from the Maven POM.
 */
class ArtificialPropertiesHelper
{
  // ********************************* Fields *********************************

  /**
   * The Maven project.
   */
  private final MavenProject project;

  /**
   * The properties extracted from the POM and enriched if necessary.
   */
  private final Properties properties;

  // ****************************** Constructors ******************************

  /**
   * Creates a helper.
   *
   * @param project
   *          the Maven project.
   * @param properties
   *          the properties extracted from the POM and enriched if necessary.
   */
  ArtificialPropertiesHelper(final MavenProject project,
      final Properties properties)
  {
    this.project = project;
    this.properties = properties;
  }

  // ********************************** Methods ***********************************

  // --- business ---

  /**
   * Adds artificial properties that can be used by the web client to enrich the
   * value gathered from the Maven POM.
   */
  void adjust()
  {
    // Runs before the other steps so the webroot from the POM's own properties lands first; every
    // step only adds keys that are still absent.
    adjustRootUrl();

    // The site URL is passed on because the Javadoc URL is derived from it; a blank project URL
    // yields null and skips both.
    final String siteUrl = adjustSite();
    adjustJavadoc(siteUrl);

    adjustIssueManagement();

    adjustSystem("project.ciManagement.system", "project.ciManagement.url");

    adjustArtefactRepository();

    adjustScm();

    adjustCorporationId();
  }

  private void adjustRootUrl()
  {
    final Properties properties = project.getProperties();
    final String webroot = properties.getProperty("webroot");

    setIfNotSet("projectdoc.project.webroot", webroot);
  }

  private void adjustIssueManagement()
  {
    final String system = adjustSystem("project.issueManagement.system",
        "project.issueManagement.url");

    // The type flag is set only when the system name contains "jira" in any case, e.g. "JIRA
    // Cloud".
    if (isOfType("jira", system))
    {
      properties.put("project.issueManagement.type.jira", "true");
    }
  }

  /**
   * Determine if the issue system property content indicates a Jira issue
   * system.
   *
   * @param expected
   *          the issue system type expected to test for.
   * @param system
   *          the property value that names the issue system.
   * @return {@code true} if the value indicates a Jira issue system.
   */
  public static boolean isOfType(final String expected, final String system)
  {
    // Tests for "jira" regardless of the expected argument, so callers get a Jira check whatever
    // they pass.
    return StringUtils.isNotBlank(system)
        && system.toLowerCase(java.util.Locale.ENGLISH).contains("jira");
  }

  private String adjustSite()
  {
    final String value = properties.getProperty("project.url");
    if (StringUtils.isNotBlank(value))
    {
      if (!properties.containsKey("url-site"))
      {
        properties.put("url-site", value);
      }
      return value;
    }

    return null;
  }

  private void adjustJavadoc(final String siteUrl)
  {
    if (siteUrl != null && !properties.containsKey("url-javadoc"))
    {
      properties.put("url-javadoc",
          siteUrl.endsWith("/") ? siteUrl + "apidocs" : siteUrl + "/apidocs");
    }
  }

  private String adjustSystem(final String systemKey, final String urlKey)
  {
    final String system = properties.getProperty(systemKey);

    // The new key is named after the system value, e.g. system "Jenkins" gives "url-Jenkins"; a
    // blank system adds nothing.
    final String newPropertyKey = "url-" + system;
    // An existing key is never overwritten, so values set explicitly in the POM properties win.
    if (StringUtils.isNotBlank(system) && !properties.containsKey(newPropertyKey))
    {
      final String url = properties.getProperty(urlKey);

      if (StringUtils.isNotBlank(url))
      {
        properties.put(newPropertyKey, url);
      }
    }
    return system;
  }

  private void adjustArtefactRepository()
  {
    final String url =
        properties.getProperty("project.distributionManagement.downloadUrl");
    if (StringUtils.isNotBlank(url))
    {
      final String id;
      // URLs that look like a Nexus or the central Apache repositories are published as
      // "url-nexus", all others as "url-artifact-repository".
      if (url.contains("/nexus") || url.contains("://repo1.maven.org")
          || url.contains("://repository.apache.org"))
      {
        id = "nexus";
      }
      else
      {
        id = "artifact-repository";
      }

      final String key = "url-" + id;
      if (!properties.containsKey(key))
      {
        properties.setProperty(key, url);
        // The default repository id is set only together with the URL, so an existing key leaves
        // it untouched as well.
        properties.setProperty("nexus-default-repo-id", "*");
      }
    }
  }

  private void adjustScm()
  {
    final String url = properties.getProperty("project.scm.url");
    if (StringUtils.isNotBlank(url))
    {
      // The developer connection is only a fallback when the read connection is blank.
      String connection = properties.getProperty("project.scm.connection");
      if (StringUtils.isBlank(connection))
      {
        connection = properties.getProperty("project.scm.developerConnection");
      }

      if (StringUtils.isNotBlank(connection) && connection.startsWith("scm:"))
      {
        final int index = connection.indexOf(':', 4);
        if (index != -1)
        {
          String scmId = connection.substring(4, index);
          // use readable identifiers for abbreviated SCM types
          switch (scmId)
          {
            case "hg":
              scmId = "mercurial";
              break;

            case "svn":
              scmId = "subversion";
              break;

            default:
              // use values as is
              break;
          }

          final String key = "url-" + scmId;
          if (!properties.containsKey(key))
          {
            properties.setProperty(key, url);
          }
        }
      }
    }
  }

  private void adjustCorporationId()
  {
    // A corporation id already present is kept; otherwise it is derived from a non-blank
    // organization name.
    if (!properties.containsKey("corporationId"))
    {
      final String organizationName =
          properties.getProperty("project.organization.name");
      if (StringUtils.isNotBlank(organizationName))
      {
        final String normalized =
            EncodingUtils.normalizeToToken(organizationName);
        properties.put("corporationId", normalized);
      }
    }
  }

  private void setIfNotSet(final String key, final String value)
  {
    // Blank values are ignored so absent POM elements add no empty keys.
    if (StringUtils.isNotBlank(value) && !properties.containsKey(key))
    {
      properties.put(key, value);
    }
  }
}
