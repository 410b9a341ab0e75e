/*
 * Marker type for an input that a FunctionCallParser compiles into a Call.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public interface CallSpecification
{
  // Marker interface.
}
