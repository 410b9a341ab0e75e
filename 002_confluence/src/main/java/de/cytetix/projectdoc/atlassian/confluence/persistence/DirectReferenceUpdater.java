package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;

/**
 * Refreshes the cache entries of pages affected by changes in the page tree.
 */
public class DirectReferenceUpdater
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final DocumentCacheRefreshService cacheRefreshService;

  // --- constructors ---------------------------------------------------------

  public DirectReferenceUpdater(
      final DocumentCacheRefreshService cacheRefreshService)
  {
    this.cacheRefreshService = cacheRefreshService;
  }

  // --- business -------------------------------------------------------------

  public void update(final PageMoveEvent event)
  {
    // Both the old and the new parent are refreshed, since a move changes the children of each.
    final Page oldParentPage = event.getOldParentPage();
    update(oldParentPage);

    final Page newParentPage = event.getNewParentPage();
    update(newParentPage);
  }

  /**
   * Updates the given page. This includes a full refresh.
   *
   * @param parentPage
   *          a page to update the entire neighborhood for.
   */
  public void update(final Page parentPage)
  {
    cacheRefreshService.refreshPage(parentPage);
  }

  /**
   * Updates the parent of the given page. This includes a full refresh.
   *
   * @param page
   *          the page to obtain the neighborhood.
   */
  public void updateParent(final Page page)
  {
    // A null page is ignored; a page without a parent hands null on to the refresh service.
    if (page != null)
    {
      final Page parentPage = page.getParent();
      update(parentPage);
    }
  }
}
