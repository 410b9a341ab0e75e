/* Stand-in for Confluence's PageMoveCompletedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

import java.util.List;

/**
 * A move of a page tree has completed; the source is the moved root page.
 */
public class PageMoveCompletedEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final List<Page> movedPageList;

  public PageMoveCompletedEvent(final Object source, final List<Page> movedPageList)
  {
    super(source);
    this.movedPageList = movedPageList;
  }

  public List<Page> getMovedPageList()
  {
    return movedPageList;
  }
}
