/* Stand-in for Confluence's SpaceBlueprintHomePageCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

/**
 * The home page of a space created with a space blueprint was created.
 */
public class SpaceBlueprintHomePageCreateEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final Space space;

  private final ConfluenceUser creator;

  private final Map<String, Object> context;

  public SpaceBlueprintHomePageCreateEvent(final Object source, final Space space,
      final ConfluenceUser creator, final Map<String, Object> context)
  {
    super(source);
    this.space = space;
    this.creator = creator;
    this.context = context;
  }

  public Space getSpace()
  {
    return space;
  }

  public ConfluenceUser getCreator()
  {
    return creator;
  }

  public Map<String, Object> getContext()
  {
    return context;
  }
}
