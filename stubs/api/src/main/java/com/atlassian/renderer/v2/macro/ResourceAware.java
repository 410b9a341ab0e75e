/* Stand-in for the Atlassian renderer's ResourceAware (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.renderer.v2.macro;

/**
 * A macro that is told the path of its resources.
 */
public interface ResourceAware
{
  String getResourcePath();

  void setResourcePath(String resourcePath);
}
