/* Stand-in for the Atlassian renderer's BaseMacro (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

/**
 * Base of old-style (wiki renderer) macros.
 */
public abstract class BaseMacro
{
  /**
   * @return {@code true} if the macro renders inline; old-style macros render as blocks unless
   *         they say otherwise.
   */
  public boolean isInline()
  {
    return false;
  }

  public abstract boolean hasBody();

  public abstract RenderMode getBodyRenderMode();

  public abstract String execute(Map parameters, String body, RenderContext renderContext)
      throws MacroException;
}
