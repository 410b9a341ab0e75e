/* Stand-in for Confluence's AsyncPluginInstallEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

public class AsyncPluginInstallEvent extends PluginEvent
{
  private static final long serialVersionUID = 1L;

  public AsyncPluginInstallEvent(final Object source, final String pluginKey)
  {
    super(source, pluginKey);
  }
}
