/* Stand-in for Confluence's PageEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;

/**
 * An event on a page.
 */
public class PageEvent extends ContentEvent
{
  private static final long serialVersionUID = 1L;

  public PageEvent(final Object source, final Page page)
  {
    super(source, page);
  }

  public Page getPage()
  {
    return (Page) getContent();
  }
}
