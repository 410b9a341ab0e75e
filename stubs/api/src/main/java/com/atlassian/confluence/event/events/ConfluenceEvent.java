/* Stand-in for Confluence's ConfluenceEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events;

import java.util.EventObject;

/**
 * Base of Confluence's events; the source is the object that raised the event.
 */
public class ConfluenceEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  public ConfluenceEvent(final Object source)
  {
    super(source);
  }
}
