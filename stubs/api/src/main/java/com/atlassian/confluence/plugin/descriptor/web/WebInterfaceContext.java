/* Stand-in for Confluence's WebInterfaceContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * What a web interface element is shown for: the current user and the page, if any.
 */
public class WebInterfaceContext
{
  private final ConfluenceUser currentUser;
  private final AbstractPage page;

  public WebInterfaceContext(final ConfluenceUser currentUser, final AbstractPage page)
  {
    this.currentUser = currentUser;
    this.page = page;
  }

  public ConfluenceUser getCurrentUser()
  {
    return currentUser;
  }

  public AbstractPage getPage()
  {
    return page;
  }
}
