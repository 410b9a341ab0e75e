/*
 * A name adjuster that returns the name unchanged, for partitions whose names need no adjustment.
 */
package de.cytetix.projectdoc.confluence.tool.blueprint.partition;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

public class NoopNameAdjuster implements NameAdjuster
{
  @Override
  public String adjust(final ProjectDocContext blueprintContext, final String replacedName)
  {
    return replacedName;
  }
}
