/*
 * Empty FunctionContext that StringFunctionCallParser uses as its default context.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class DefaultFunctionContext implements FunctionContext
{
}
