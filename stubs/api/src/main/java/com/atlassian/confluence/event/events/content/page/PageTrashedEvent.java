/* Stand-in for Confluence's PageTrashedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageTrashedEvent extends PageEvent
{
  private static final long serialVersionUID = 1L;

  public PageTrashedEvent(final Object source, final Page page)
  {
    super(source, page);
  }
}
