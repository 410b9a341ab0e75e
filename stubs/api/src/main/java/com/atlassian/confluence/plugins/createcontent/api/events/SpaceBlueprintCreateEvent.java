/* Stand-in for Confluence's SpaceBlueprintCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;

import java.util.Map;

/**
 * A space was created with a space blueprint.
 */
public class SpaceBlueprintCreateEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final Space space;

  private final SpaceBlueprint spaceBlueprint;

  private final Map<String, Object> context;

  public SpaceBlueprintCreateEvent(final Object source, final Space space,
      final SpaceBlueprint spaceBlueprint, final Map<String, Object> context)
  {
    super(source);
    this.space = space;
    this.spaceBlueprint = spaceBlueprint;
    this.context = context;
  }

  public Space getSpace()
  {
    return space;
  }

  public SpaceBlueprint getSpaceBlueprint()
  {
    return spaceBlueprint;
  }

  public Map<String, Object> getContext()
  {
    return context;
  }
}
