/*
 * Collects the string keys, each prefixed with "project.", that name a project's group, artifact,
 * version, name, description, URL, inception year and id; the private constructor prevents
 * instantiation, so only the constants are used.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects;

public class ProjectConstants
{
  public static final String GROUP_ID = "project.groupId";

  public static final String ARTIFACT_ID = "project.artifactId";

  public static final String VERSION = "project.version";

  public static final String NAME = "project.name";

  public static final String DESCRIPTION = "project.description";

  public static final String URL = "project.url";

  public static final String INCEPTION_YEAR = "project.inceptionYear";

  public static final String ID = "project.id";

  private ProjectConstants()
  {
    // hide constructor for utility class.
  }
}
