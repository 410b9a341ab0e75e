/* Stand-in for Confluence's BreadcrumbGenerator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

/**
 * Makes the breadcrumb trail of content: the space, then the ancestors of a
 * page, then the content itself.
 */
public class BreadcrumbGenerator
{
  // ********************************* Methods ********************************

  public Breadcrumb getContentBreadcrumb(final Space space,
      final AbstractPage page)
  {
    Breadcrumb crumb = new Breadcrumb(space.getName(), space.getUrlPath(),
        space.getName(), null);
    if (page instanceof Page)
    {
      for (final Page ancestor : ((Page) page).getAncestors())
      {
        crumb = new Breadcrumb(ancestor.getTitle(), ancestor.getUrlPath(),
            ancestor.getTitle(), crumb);
      }
    }
    return new Breadcrumb(page.getTitle(), page.getUrlPath(), page.getTitle(),
        crumb);
  }
}
