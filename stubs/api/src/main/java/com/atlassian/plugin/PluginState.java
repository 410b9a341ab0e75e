/* Stand-in for the Atlassian plugin framework's PluginState (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

/**
 * The state of a plugin.
 */
public enum PluginState
{
  ENABLED,
  DISABLED
}
