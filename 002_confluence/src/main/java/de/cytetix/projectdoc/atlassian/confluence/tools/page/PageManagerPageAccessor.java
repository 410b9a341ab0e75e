/*
 * Adapts a PageManager to the ConfluencePageAccessor interface, forwarding both lookups to the
 * matching PageManager methods unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import javax.annotation.Nullable;

public class PageManagerPageAccessor implements ConfluencePageAccessor
{
  // ********************************* Fields *********************************

  private final PageManager pageManager;

  // ****************************** Constructors ******************************

  public PageManagerPageAccessor(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  public static ConfluencePageAccessor create(final PageManager pageManager)
  {
    // Returns the interface type, so callers depend only on ConfluencePageAccessor.
    return new PageManagerPageAccessor(pageManager);
  }

  @Override
  @Nullable
  public Page getPage(final long pageId)
  {
    // A missing page is passed on as null, as the Nullable contract allows.
    return pageManager.getPage(pageId);
  }

  @Override
  @Nullable
  public Page getPage(final String spaceKey, final String pageTitle)
  {
    return pageManager.getPage(spaceKey, pageTitle);
  }
}
