package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementIdParser;

/**
 * Access to increment id behavior via simple methods.
 *
 */
public interface IncrementIdSupport
{

  // ****************************** Inquirers *********************************

  /**
   * Creates a parser to analyze the properties for requirements id
   * incrementation.
   *
   * @return a configured parser to analyze id incrementation properties in the
   *         context of the current macro invocation.
   */
  IncrementIdParser createIncrementIdParser();

  /**
   * The result of a parse operation on a prefix.
   *
   * @see IncrementIdParser
   *
   * @param prefix the prefix to parse.
   * @return the normalized prefix to be used during incrementation.
   */
  String parsePrefix(String prefix);

  /**
   * Checks if the automatic incrementation of ids is active for the configured
   * prefix and the given requirements id.
   *
   * @param requirementId the requirement id to check.
   * @return {@code true} if incrementation is active for the given id,
   *         {@code false} otherwise.
   */
  boolean isActivatedFor(String requirementId);
}
