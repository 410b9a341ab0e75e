package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store.ProjectdocPageFragmentCacheService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears the cache for page fragments.
 */
public class ClearFragmentsCacheAction extends ConfluenceActionSupport
    implements PageAware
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
      .getLogger(ClearFragmentsCacheAction.class);

  /**
   * The page this action was invoked on.
   */
  private AbstractPage page;

  /**
   * The service with operations for page fragments.
   */
  private ProjectdocPageFragmentCacheService service;

  /**
   * The user helper to access the current user.
   */
  private ProjectdocUser user;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   *
   * @param service the service with operations for page fragments.
   * @param user the user helper to access the current user.
   */
  public ClearFragmentsCacheAction(
      final ProjectdocPageFragmentCacheService service, final ProjectdocUser user)
  {
    this.service = service;
    this.user = user;
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  @Override
  public AbstractPage getPage()
  {
    return page;
  }

  @Override
  public void setPage(final AbstractPage page)
  {
    this.page = page;
  }

  @Override
  public boolean isLatestVersionRequired()
  {
    return false;
  }

  /**
   * A page is optional, so execute must cope with a null page, which the instanceof check covers.
   */
  @Override
  public boolean isPageRequired()
  {
    return false;
  }

  /**
   * Adds edit-space permission on top of the inherited types, so viewing the page alone is not
   * enough.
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
    final I18NBean i18n = user.createI18n();
    // Anonymous users and non-page content are ignored silently; the action still returns success.
    if (page instanceof Page && !isAnonymousUser())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Clear fragment cache for page with id: " + page.getId()
            + " and title: " + page.getDisplayTitle());
      }
      // Clears the whole fragment cache, not only entries for this page; the page is used only for
      // the log message.
      refresh(i18n, (Page) page);
    }
    return "success";
  }

  /**
   * Clears the fragment cache.
   *
   * @param i18n I18N help for this action.
   * @param page the page this action was invoked on.
   */
  private void refresh(final I18NBean i18n, final Page page)
  {
    // The message is only translated when debug is enabled, so translation costs nothing
    // otherwise.
    if (LOG.isDebugEnabled())
    {
      final String message = i18n
          .getText("projectdoc.service.fragmentsCache.clearCache");
      LOG.debug(message);
    }

    service.clearCache();
  }
}
