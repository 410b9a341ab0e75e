/* Stand-in for Confluence's PluginDisableEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class PluginDisableEvent extends PluginEvent
{
  private static final long serialVersionUID = 1L;

  public PluginDisableEvent(final Object source, final String pluginKey)
  {
    super(source, pluginKey);
  }
}
