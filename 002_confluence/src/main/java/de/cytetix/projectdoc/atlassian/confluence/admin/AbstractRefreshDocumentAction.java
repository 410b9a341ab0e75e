package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.PageAware;

import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the cache for the pages that are configured as documents for the
 * current page.
 */
public abstract class AbstractRefreshDocumentAction extends
    ConfluenceActionSupport implements PageAware
{
  // ********************************* Fields *********************************

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractRefreshDocumentAction.class);

  /**
   * The name of the action. Used for logging only.
   */
  private final String actionName;

  /**
   * The page this action is invoked on.
   */
  protected AbstractPage page;

  /**
   * The user helper to access the current user.
   */
  private final ProjectdocUser user;

  /**
   * The service to refresh the tree.
   */
  protected final DocumentCacheRefreshService cacheRefreshService;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   *
   * @param actionName the name of the action. Used for logging only.
   * @param user the user helper to access the current user.
   * @param cacheRefreshTree the service to refresh the tree.
   */
  protected AbstractRefreshDocumentAction(final String actionName,
      final ProjectdocUser user,
      final DocumentCacheRefreshService cacheRefreshTree)
  {
    this.actionName = actionName;
    this.user = user;
    this.cacheRefreshService = cacheRefreshTree;
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  @Override
  public AbstractPage getPage()
  {
    return page;
  }

  /**
   * Setter called by the framework to inject the page the request refers to; execute reads this
   * field, so it stays null when no page is given.
   */
  @Override
  public void setPage(final AbstractPage page)
  {
    this.page = page;
  }

  @Override
  public boolean isLatestVersionRequired()
  {
    return true;
  }

  /**
   * A page must be present for this action, unlike the other cache actions here, which accept
   * requests without one.
   */
  @Override
  public boolean isPageRequired()
  {
    return true;
  }

  /**
   * Adds the edit-space permission to the inherited permission types, as the other cache actions
   * do.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  protected List<String> getPermissionTypes()
  {
    final List/* <String> */permissions = super.getPermissionTypes();
    addPermissionTypeTo("EDITSPACE", permissions);
    return permissions;
  }

  @Override
  public boolean isViewPermissionRequired()
  {
    return true;
  }

  // --- business -------------------------------------------------------------

  @Override
  public String execute()
  {
    // Blog posts and other non-page content are skipped, as is any page the current user may not
    // view; both paths still report success.
    if (page instanceof Page && user.hasPermissionsToView(page))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Started {} with id: {} and title: {}", actionName,
            page.getId(), page.getDisplayTitle());
      }

      // Subclasses may cast the page to Page here because the check above has already passed.
      refresh();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Finished {} with id: {} and title: {}", actionName,
            page.getId(), page.getDisplayTitle());
      }
    }
    else if (LOG.isDebugEnabled())
    {
      // Reached for a null page too, and then the page lookups on this line throw when debug
      // logging is enabled.
      LOG.debug("No permission to {} with id: {} and title: {}", actionName,
          page.getId(), page.getDisplayTitle());
    }
    // The result is always "success", whether or not a refresh ran, so callers cannot tell the two
    // apart.
    return "success";
  }

  /**
   * Renews the cache related to the current page or page tree.
   */
  protected abstract void refresh();
}
