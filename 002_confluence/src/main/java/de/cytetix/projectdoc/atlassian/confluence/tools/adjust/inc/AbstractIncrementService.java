/*
 * Implements the one-argument increment as a step of one.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc;

public abstract class AbstractIncrementService implements IncrementService
{
  @Override
  public String increment(final String key)
  {
    return increment(key, 1);
  }
}
