/* Stand-in for Confluence's ReindexStageFinishedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ReindexStageFinishedEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  public ReindexStageFinishedEvent(final Object source)
  {
    super(source);
  }
}
