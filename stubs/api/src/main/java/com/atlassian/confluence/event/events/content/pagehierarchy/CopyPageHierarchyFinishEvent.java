/* Stand-in for Confluence's CopyPageHierarchyFinishEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.pagehierarchy;

import com.atlassian.confluence.pages.Page;

public class CopyPageHierarchyFinishEvent extends AbstractPageHierarchyEvent
{
  private static final long serialVersionUID = 1L;

  public CopyPageHierarchyFinishEvent(final Object source, final Page targetPage)
  {
    super(source, targetPage);
  }
}
