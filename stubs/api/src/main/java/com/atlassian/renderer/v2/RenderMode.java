/* Stand-in for the Atlassian renderer's RenderMode (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2;

/**
 * How the body of an old-style macro is rendered: fully or not at all.
 */
public enum RenderMode
{
  ALL,
  NO_RENDER
}
