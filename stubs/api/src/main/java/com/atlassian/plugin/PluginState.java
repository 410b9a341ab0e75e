/* Stand-in for the plugin framework's PluginState (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

public enum PluginState
{}
