/* Stand-in for Confluence's BlueprintPageCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

/**
 * A page was created with a blueprint.
 */
public class BlueprintPageCreateEvent extends PageEvent
{
  private static final long serialVersionUID = 1L;

  private final ContentBlueprint blueprint;

  private final ConfluenceUser creator;

  private final Map<String, Object> context;

  public BlueprintPageCreateEvent(final Object source, final Page page,
      final ContentBlueprint blueprint, final ConfluenceUser creator,
      final Map<String, Object> context)
  {
    super(source, page);
    this.blueprint = blueprint;
    this.creator = creator;
    this.context = context;
  }

  public ContentBlueprint getBlueprint()
  {
    return blueprint;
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
