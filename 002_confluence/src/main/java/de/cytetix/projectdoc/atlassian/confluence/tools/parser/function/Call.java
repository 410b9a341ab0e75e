/*
 * Contract for a compiled function call, which is evaluated against a CallContext.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public interface Call
{
  CallResult<?> execute(CallContext context);
}
