/* Stand-in for the Atlassian renderer's MacroException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2.macro;

/**
 * Signals that an old-style macro failed to render.
 */
public class MacroException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MacroException(final Throwable cause)
  {
    super(cause);
  }
}
