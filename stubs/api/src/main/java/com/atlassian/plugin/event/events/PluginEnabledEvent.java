/* Stand-in for the plugin framework's PluginEnabledEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/**
 * The plugin framework has enabled a plugin.
 */
public class PluginEnabledEvent
{
  private final Plugin plugin;

  public PluginEnabledEvent(final Plugin plugin)
  {
    this.plugin = plugin;
  }

  public Plugin getPlugin()
  {
    return plugin;
  }
}
