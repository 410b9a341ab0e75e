/* Stand-in for Confluence's PageAware (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * An action that works on a page; the host sets the page named by the request
 * before it runs the action.
 */
public interface PageAware
{
  AbstractPage getPage();

  void setPage(AbstractPage page);

  /**
   * Tells whether the action cannot run without a page.
   */
  boolean isPageRequired();

  /**
   * Tells whether the page must be the latest version of its content.
   */
  boolean isLatestVersionRequired();

  /**
   * Tells whether the user must be allowed to view the page.
   */
  boolean isViewPermissionRequired();
}
