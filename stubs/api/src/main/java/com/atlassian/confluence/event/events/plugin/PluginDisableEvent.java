/* Stand-in for Confluence's PluginDisableEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class PluginDisableEvent
{}
