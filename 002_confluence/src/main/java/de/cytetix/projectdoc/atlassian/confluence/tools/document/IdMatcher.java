package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import java.io.Serializable;

/**
 * Simple matcher API to detect matches of IDs to certain conditions.
 */
public interface IdMatcher extends Serializable {
  /**
   * Checks whether the given ID is included in this matcher.
   * 
   * @param id the ID to test.
   * @return {@code true} if the ID matches, {@code false} otherwise.
   */
  boolean matches(Long id);
}
