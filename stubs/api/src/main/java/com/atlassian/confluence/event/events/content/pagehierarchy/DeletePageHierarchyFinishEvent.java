/* Stand-in for Confluence's DeletePageHierarchyFinishEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.pagehierarchy;

import com.atlassian.confluence.pages.Page;

public class DeletePageHierarchyFinishEvent extends AbstractPageHierarchyEvent
{
  private static final long serialVersionUID = 1L;

  public DeletePageHierarchyFinishEvent(final Object source, final Page targetPage)
  {
    super(source, targetPage);
  }
}
