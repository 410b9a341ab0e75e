package de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve;

/**
 * An accessor for value both for the current space and parent spaces and
 * database.
 */
interface PropertyValueAccessor
{
  /**
   * Returns null when the name cannot be resolved.
   */
  String getValue(final String id, final String name);
}
