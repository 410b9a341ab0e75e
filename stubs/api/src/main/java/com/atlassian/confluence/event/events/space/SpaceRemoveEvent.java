/* Stand-in for Confluence's SpaceRemoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final Space space;

  public SpaceRemoveEvent(final Object source, final Space space)
  {
    super(source);
    this.space = space;
  }

  public Space getSpace()
  {
    return space;
  }
}
