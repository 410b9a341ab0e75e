/*
 * Unchecked exception type for function errors; it adds no state of its own.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class FunctionException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
}
