/* Stand-in for Confluence's PageMoveEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

/**
 * A page was moved; holds where it was and its new parent.
 */
public class PageMoveEvent extends PageEvent
{
  private static final long serialVersionUID = 1L;

  private final Space oldSpace;

  private final Page oldParentPage;

  private final Page newParentPage;

  public PageMoveEvent(final Object source, final Page page, final Space oldSpace,
      final Page oldParentPage, final Page newParentPage)
  {
    super(source, page);
    this.oldSpace = oldSpace;
    this.oldParentPage = oldParentPage;
    this.newParentPage = newParentPage;
  }

  public Space getOldSpace()
  {
    return oldSpace;
  }

  public Page getOldParentPage()
  {
    return oldParentPage;
  }

  public Page getNewParentPage()
  {
    return newParentPage;
  }
}
