package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the cache for doc types.
 */
public class DoctypeCacheRefreshAction extends ConfluenceActionSupport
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
      .getLogger(DoctypeCacheRefreshAction.class);

  /**
   * The page this action was invoked on.
   */
  private AbstractPage page;

  /**
   * The service with operations for doc types.
   */
  private ProjectdocDoctypeService doctypeService;

  /**
   * The user helper to access the current user.
   */
  private ProjectdocUser user;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   *
   * @param doctypeService the service with operations for doc types.
   * @param user the user helper to access the current user.
   */
  public DoctypeCacheRefreshAction(
      final ProjectdocDoctypeService doctypeService, final ProjectdocUser user)
  {
    this.doctypeService = doctypeService;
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
   * A page is optional; without one, execute does nothing and still returns success.
   */
  @Override
  public boolean isPageRequired()
  {
    return false;
  }

  /**
   * Adds edit-space permission on top of the inherited types, so viewing alone does not permit a
   * refresh.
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
    // Anonymous users and non-page content are ignored silently; the result is success either way.
    if (page instanceof Page && !isAnonymousUser())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Refresh doctype cach for page with id: " + page.getId()
            + " and title: " + page.getDisplayTitle());
      }
      // Refreshes the doc type cache as a whole; the page is passed on but not used by the
      // refresh.
      refresh(i18n, (Page) page);
    }
    return "success";
  }

  /**
   * Refreshes the doc type cache.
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
          .getText("projectdoc.service.doctype.refreshCache");
      LOG.debug(message);
    }

    doctypeService.refreshCache();
  }
}
