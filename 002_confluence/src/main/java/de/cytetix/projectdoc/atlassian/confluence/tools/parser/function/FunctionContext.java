/*
 * Marker type passed to FunctionParserService when a call parser is requested.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public interface FunctionContext
{
  // Marker interface.
}
