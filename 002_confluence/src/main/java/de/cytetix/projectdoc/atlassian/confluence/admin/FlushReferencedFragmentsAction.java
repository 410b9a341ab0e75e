package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flushes the cache for all page fragments referenced on page and all its
 * descendants.
 */
public class FlushReferencedFragmentsAction extends ConfluenceActionSupport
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
      .getLogger(FlushReferencedFragmentsAction.class);

  /**
   * The page this action was invoked on.
   */
  private AbstractPage page;

  /**
   * The service with operations for page fragments.
   */
  private ProjectdocPageFragmentsService service;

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
  public FlushReferencedFragmentsAction(
      final ProjectdocPageFragmentsService service, final ProjectdocUser user)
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
   * A page is optional; without a page, execute skips the flush and still returns success.
   */
  @Override
  public boolean isPageRequired()
  {
    return false;
  }

  /**
   * Adds edit-space permission on top of the inherited types, so viewing alone does not permit the
   * flush.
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
    // Anonymous users and non-page content are ignored silently, and the result is success in both
    // cases.
    if (page instanceof Page && !isAnonymousUser())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Flush referenced fragments for page with id: " + page.getId()
            + " and title: " + page.getDisplayTitle());
      }
      refresh(i18n, (Page) page);
    }
    return "success";
  }

  /**
   * Flushes the fragments in the cache for all fragments referenced on page and
   * its descendants.
   *
   * @param i18n I18N help for this action.
   * @param page the page to clear the cache for.
   */
  private void refresh(final I18NBean i18n, final Page page)
  {
    if (LOG.isDebugEnabled())
    {
      final String message = i18n
          .getText("projectdoc.service.fragmentsCache.flushTree");
      LOG.debug(message);
    }

    // Only the page id is passed on, so the service works from the id rather than the page object.
    final long pageId = page.getId();
    // The work is bounded by the page and its descendants, unlike the clear action, which empties
    // the whole fragment cache.
    service.clearFragmentsTransitivelyFor(pageId);
  }
}
