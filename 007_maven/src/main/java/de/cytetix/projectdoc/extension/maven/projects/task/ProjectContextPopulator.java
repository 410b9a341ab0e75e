package de.cytetix.projectdoc.extension.maven.projects.task;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

import org.apache.maven.project.MavenProject;

/**
 * Service to populate the context with information from the Maven model.
 */
class ProjectContextPopulator
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * The context to populate.
   */
  private final ProjectDocContext context;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param context
   *          the context to populate.
   */
  ProjectContextPopulator(final ProjectDocContext context)
  {
    this.context = context;
  }

  // ****************************** Inner Classes *****************************

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  // --- to string ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  void populate(final MavenProject project)
  {
    // Only the project coordinates are written into the context.
    projectCoordinates(project);
  }

  private void projectCoordinates(final MavenProject project)
  {
    // The coordinates are copied as given, so unset values in the model are stored as null.
    final String groupId = project.getGroupId();
    final String artifactId = project.getArtifactId();
    final String version = project.getVersion();

    context.put("project-group-id", groupId);
    context.put("project-artifact-id", artifactId);
    context.put("project-version", version);
  }

  // ****************************** Inner Classes *****************************
}
