/* Stand-in for Confluence's PluginFrameworkStartedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * The plugin framework has started.
 */
public class PluginFrameworkStartedEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  public PluginFrameworkStartedEvent(final Object source)
  {
    super(source);
  }
}
