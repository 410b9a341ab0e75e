/* Stand-in for the Atlassian plugin framework's PluginInformation (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

/**
 * Information on a plugin: its version.
 */
public class PluginInformation
{
  private final String version;

  public PluginInformation(final String version)
  {
    this.version = version;
  }

  public String getVersion()
  {
    return version;
  }
}
