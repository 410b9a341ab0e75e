/* Stand-in for Confluence's MacroExecutionException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

/**
 * Signals that a macro failed to render.
 */
public class MacroExecutionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MacroExecutionException(final String message)
  {
    super(message);
  }

  public MacroExecutionException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  public MacroExecutionException(final Throwable cause)
  {
    super(cause);
  }
}
