/*
 * Turns a CallSpecification into an executable Call that can be run repeatedly.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public interface FunctionCallParser
{
  Call compile(CallSpecification callSpecification);
}
