/* Stand-in for Confluence's PluginInstallEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent extends PluginEvent
{
  private static final long serialVersionUID = 1L;

  public PluginInstallEvent(final Object source, final String pluginKey)
  {
    super(source, pluginKey);
  }
}
