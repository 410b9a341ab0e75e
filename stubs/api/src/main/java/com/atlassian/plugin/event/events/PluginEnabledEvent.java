/* Stand-in for the plugin framework's PluginEnabledEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.event.events;

public class PluginEnabledEvent
{}
