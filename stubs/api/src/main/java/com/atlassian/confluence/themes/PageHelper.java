/* Stand-in for Confluence's PageHelper (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.themes;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Helps the theme render the view of a page; the host puts it into the request
 * under {@code view.page.action.helper}.
 */
public class PageHelper
{
  // ********************************* Fields *********************************

  private final AbstractPage page;

  // ****************************** Initializers ******************************

  public PageHelper(final AbstractPage page)
  {
    this.page = page;
  }

  // ********************************* Methods ********************************

  public AbstractPage getPage()
  {
    return page;
  }
}
