/* Stand-in for Confluence's DeletePageHierarchyStartEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.pagehierarchy;

import com.atlassian.confluence.pages.Page;

public class DeletePageHierarchyStartEvent extends AbstractPageHierarchyEvent
{
  private static final long serialVersionUID = 1L;

  public DeletePageHierarchyStartEvent(final Object source, final Page targetPage)
  {
    super(source, targetPage);
  }
}
