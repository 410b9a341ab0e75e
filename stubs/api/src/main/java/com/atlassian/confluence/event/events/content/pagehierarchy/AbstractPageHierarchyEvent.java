/* Stand-in for Confluence's AbstractPageHierarchyEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.pagehierarchy;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;

/**
 * An event of an operation on a page tree; the target page is the tree's root.
 */
public abstract class AbstractPageHierarchyEvent extends ContentEvent
{
  private static final long serialVersionUID = 1L;

  protected AbstractPageHierarchyEvent(final Object source, final Page targetPage)
  {
    super(source, targetPage);
  }

  public Page getTargetPage()
  {
    return (Page) getContent();
  }
}
