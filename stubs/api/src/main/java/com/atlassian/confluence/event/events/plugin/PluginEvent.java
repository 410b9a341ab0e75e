/* Stand-in for Confluence's PluginEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class PluginEvent
{}
