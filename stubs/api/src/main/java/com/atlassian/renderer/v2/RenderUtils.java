/* Stand-in for the Atlassian renderer's RenderUtils (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2;

/**
 * Helpers for rendered HTML.
 */
public final class RenderUtils
{
  private RenderUtils()
  {
    // static use only.
  }

  /**
   * Renders an error block: the message (HTML) followed by the contents (HTML).
   */
  public static String blockError(final String message, final String contents)
  {
    return "<div class=\"error\"><span class=\"error\">" + message + "</span> " + contents
        + "</div>";
  }
}
