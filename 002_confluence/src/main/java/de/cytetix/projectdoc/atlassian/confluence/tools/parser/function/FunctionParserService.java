/*
 * Hands out a FunctionCallParser for a given FunctionContext, one per request.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public interface FunctionParserService
{
  FunctionCallParser callParser(final FunctionContext context);
}
