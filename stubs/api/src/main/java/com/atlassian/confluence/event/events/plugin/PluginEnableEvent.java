/* Stand-in for Confluence's PluginEnableEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class PluginEnableEvent extends PluginEvent
{
  private static final long serialVersionUID = 1L;

  public PluginEnableEvent(final Object source, final String pluginKey)
  {
    super(source, pluginKey);
  }
}
