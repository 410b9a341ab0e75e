/* Stand-in for Confluence's PageUpdateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

/**
 * A page was updated; holds the page before the update as well.
 */
public class PageUpdateEvent extends PageEvent
{
  private static final long serialVersionUID = 1L;

  private final ContentEntityObject old;

  public PageUpdateEvent(final Object source, final Page page, final ContentEntityObject old)
  {
    super(source, page);
    this.old = old;
  }

  public ContentEntityObject getOld()
  {
    return old;
  }
}
