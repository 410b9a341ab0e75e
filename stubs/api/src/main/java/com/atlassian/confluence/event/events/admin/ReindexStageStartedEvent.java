/* Stand-in for Confluence's ReindexStageStartedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ReindexStageStartedEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  public ReindexStageStartedEvent(final Object source)
  {
    super(source);
  }
}
