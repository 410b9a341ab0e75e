package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Refreshes the cache for the whole page tree.
 */
public class RefreshDocumentTreeAction extends AbstractRefreshDocumentAction
{
  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   *
   * @param user the user helper to access the current user.
   * @param cacheRefreshTree the service to refresh the tree.
   */
  public RefreshDocumentTreeAction(final ProjectdocUser user,
      final DocumentCacheRefreshService cacheRefreshTree)
  {
    // The name is used only in the log messages of the base class.
    super("refresh page tree", user, cacheRefreshTree);
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Override
  protected void refresh()
  {
    // The cast holds because the base class calls refresh only after it has checked that the page
    // is a Page.
    cacheRefreshService.refreshTree((Page) page);
  }
}
