/*
 * Reports a fixed total of one progress step for the metadata preparation; the constructor never
 * reads the context it is given.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.task.ProgressSupply;

/**
 * Supplies the master steps for the products' preparation progress.
 */
public class MetadataProgressSupply implements ProgressSupply
{
  private final int totalSteps;

  public MetadataProgressSupply(final ProjectDocContext context)
  {
    totalSteps = 1;
  }

  @Override
  public int getTotalSteps()
  {
    return totalSteps;
  }
}
