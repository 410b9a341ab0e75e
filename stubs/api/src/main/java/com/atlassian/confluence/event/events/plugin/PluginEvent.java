/* Stand-in for Confluence's PluginEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * An event on the plugin with the given key.
 */
public class PluginEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final String pluginKey;

  public PluginEvent(final Object source, final String pluginKey)
  {
    super(source);
    this.pluginKey = pluginKey;
  }

  public String getPluginKey()
  {
    return pluginKey;
  }
}
