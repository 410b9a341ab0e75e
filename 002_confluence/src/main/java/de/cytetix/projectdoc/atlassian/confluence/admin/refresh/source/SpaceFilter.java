package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.spaces.Space;

/**
 * Predicate definition to filter spaces.
 * 
 */
public interface SpaceFilter
{
  // ********************************* Methods ******************************

  /**
   * Determines whether the specified space should be considered in an
   * operation.
   * 
   * @param space
   *          the space to check.
   * @return {@code true} if the space should be considered.
   */
  boolean accept(Space space);
}
