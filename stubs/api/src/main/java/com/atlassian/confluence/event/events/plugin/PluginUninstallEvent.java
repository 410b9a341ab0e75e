/* Stand-in for Confluence's PluginUninstallEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class PluginUninstallEvent extends PluginEvent
{
  private static final long serialVersionUID = 1L;

  public PluginUninstallEvent(final Object source, final String pluginKey)
  {
    super(source, pluginKey);
  }
}
