/* Stand-in for SAL's PluginSettingsFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.pluginsettings;

/**
 * Hands out the settings of the host; the global settings are one store for all callers.
 */
public class PluginSettingsFactory
{
  /**
   * Held in memory only, so unlike SAL's settings these are lost when the host stops.
   */
  private final PluginSettings globalSettings = new PluginSettings();

  public PluginSettings createGlobalSettings()
  {
    return globalSettings;
  }
}
