/* Stand-in for Confluence's BlueprintPage (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.services.model;

import com.atlassian.confluence.pages.Page;

/**
 * A page created with a blueprint, and the blueprint's index page.
 */
public class BlueprintPage
{
  private final Page page;

  private final Page indexPage;

  /**
   * @param indexPage the index page, or <code>null</code>.
   */
  public BlueprintPage(final Page page, final Page indexPage)
  {
    this.page = page;
    this.indexPage = indexPage;
  }

  public Page getPage()
  {
    return page;
  }
}
