/*
 * Reports a fixed total of one progress step for creating the build metadata document; the context
 * argument does not change the count.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.build;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.task.ProgressSupply;

/**
 * Progress supply for creating the buildmetadata document.
 */
public class BuildmetadataProgressSupply implements ProgressSupply
{

  private final int totalSteps;

  public BuildmetadataProgressSupply(final ProjectDocContext context)
  {
    totalSteps = 1;
  }

  @Override
  public int getTotalSteps()
  {
    return totalSteps;
  }

}
