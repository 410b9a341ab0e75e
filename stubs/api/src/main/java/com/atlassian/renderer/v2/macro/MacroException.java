/* Stand-in for the Atlassian platform's MacroException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception
{
  private static final long serialVersionUID = 1L;
}
