/*
 * Declares two operations that produce an identifier prefix from strings.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

public interface IncrementIdParser
{
  String prefix(final String propertyName, final String prefixFromPage);

  String parsePrefix(final String propertyValue);
}
