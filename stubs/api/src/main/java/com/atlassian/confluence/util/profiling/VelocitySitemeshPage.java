/* Stand-in for Confluence's VelocitySitemeshPage (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.profiling;

import java.util.Map;

/**
 * The decorated page as seen by a Velocity template: its properties.
 */
public class VelocitySitemeshPage
{
  private final Map<String, String> properties;

  public VelocitySitemeshPage(final Map<String, String> properties)
  {
    this.properties = properties;
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }
}
