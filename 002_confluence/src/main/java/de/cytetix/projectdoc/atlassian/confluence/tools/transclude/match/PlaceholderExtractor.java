package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

/**
 * Supports the extraction of strings indicate some place to insert other
 * placeholder and the replacement string for this placeholder.
 */
interface PlaceholderExtractor
{
  /**
   * Returns <code>true</code> if there are placeholders defined.
   *
   * @return <code>true</code> if there are placeholders defined,
   *         <code>false</code> otherwise.
   */
  boolean hasPlaceholders();

  /**
   * Returns the placeholders defined with standard encoding.
   *
   * @return the placeholders.
   */
  String[] getPlaceholderList();

  /**
   * Returns the placeholders defined with an HTML encoding.
   *
   * @return the placeholders.
   */
  String[] getEncodedPlaceholderList();

  /**
   * Returns the replacements.
   *
   * @return the replacements.
   */
  String[] getPlaceholderReplacements();

}
