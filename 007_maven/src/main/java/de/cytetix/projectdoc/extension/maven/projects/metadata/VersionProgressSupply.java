/*
 * Reports a fixed total of one progress step for creating the version page, whatever context is
 * given to the constructor.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.task.ProgressSupply;

/**
 * Progress supply for creating version pages.
 */
public class VersionProgressSupply implements ProgressSupply
{

  private final int totalSteps;

  public VersionProgressSupply(final ProjectDocContext context)
  {
    totalSteps = 1;
  }

  @Override
  public int getTotalSteps()
  {
    return totalSteps;
  }

}
