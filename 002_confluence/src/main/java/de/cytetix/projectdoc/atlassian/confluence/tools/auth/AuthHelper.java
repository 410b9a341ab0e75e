package de.cytetix.projectdoc.atlassian.confluence.tools.auth;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to access authentication and authorization information.
 */
public class AuthHelper
{
  // ********************************** Fields **********************************

  /**
   * Used to get information on who is logged in and their privileges.
   */
  private final PermissionManager permissionManager;

  /**
   * Used to access the space administration console.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  // ****************************** Initialization ******************************

  /**
   * Default constructor for component injection.
   *
   * @param permissionManager
   *          used to access privileges of the current user. Autowired field.
   * @param spaceAdminCenter
   *          accesses the space administration settings for CyteTix Projectdoc.
   *          Autowired field.
   */
  public AuthHelper(final PermissionManager permissionManager, final SpaceAdminCenter spaceAdminCenter)
  {
    this.permissionManager = permissionManager;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  // ********************************* Methods **********************************

  /**
   * Determines if the calling user has edit privileges to the given content and
   * is NOT pretending to be someone else (as configured in the space settings of
   * CyteTix Projectdoc).
   *
   * @param context
   *          the context to get space information.
   * @param contentEntity
   *          the object which will be checked for edit priviliges.
   * @return {@code true} if the calling user has edit privileges and
   *         {@code false} otherwise.
   */
  public boolean hasEditPrivsAndIsNotPretendingOtherwise(
      final ConversionContext context, final ContentEntityObject contentEntity)
  {
    // The user's own privileges are checked first; the space setting can only take edit rights
    // away, never grant them.
    final boolean hasEditPrivs = hasEditPrivs(contentEntity);
    final boolean edit = allowedToEdit(context, hasEditPrivs);
    return edit;
  }

  /**
   * Determines if the provided user has edit privileges to the given content and
   * is NOT pretending to be someone else (as configured in the space settings of
   * CyteTix Projectdoc).
   *
   * @param user
   *          the user to check for edit privileges.
   * @param context
   *          the context to get space information.
   * @param contentEntity
   *          the object which will be checked for edit priviliges.
   * @return {@code true} if the calling user has edit privileges and
   *         {@code false} otherwise.
   */
  public boolean hasEditPrivsAndIsNotPretendingOtherwise(final User user,
      final ConversionContext context, final ContentEntityObject contentEntity)
  {
    // Same rule as the variant above, but for a given user instead of the one currently logged in.
    final boolean hasEditPrivs = hasEditPrivs(user, contentEntity);
    final boolean edit = allowedToEdit(context, hasEditPrivs);
    return edit;
  }

  /**
   * Combines privileges with the space setting; both must hold for editing to be allowed.
   */
  private boolean allowedToEdit(final ConversionContext context,
      final boolean hasEditPrivs)
  {
    // Short-circuits, so the space console is only consulted when the user already has edit
    // privileges.
    final boolean edit = hasEditPrivs
        && isNotPretendingAnythingOtherThanWriter(context);
    return edit;
  }

  /**
   * Determines if the space settings of CyteTix Projectdoc indicate that the user
   * is to be treated as not anything else but a 'writer'.
   * 
   * @param context
   *          the context to get space information.
   * @return {@code true} if the calling user will not pretend as anything else
   *         besides a 'writer'.
   */
  public boolean isNotPretendingAnythingOtherThanWriter(
      final ConversionContext context)
  {
    // The console is fetched for the space of the given context, so the result can differ per
    // space.
    final SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(context);
    final String pretendBeingAValue = console.getPropertyAsString("pretend-being-a");
    // A missing, empty or whitespace-only value counts as not pretending, and only the exact,
    // case-sensitive value "writer" is also accepted; any other role, e.g. "reader", denies
    // editing.
    final boolean isNotPretendingOrAWriter = StringUtils
        .isBlank(pretendBeingAValue) || "writer".equals(pretendBeingAValue);
    return isNotPretendingOrAWriter;
  }

  /**
   * Determines if the calling user has edit privileges to the given object.
   *
   * @param contentEntity
   *          the object which will be checked for edit priviliges.
   * @return {@code true} if the calling user has edit privileges and
   *         {@code false} otherwise.
   */
  public boolean hasEditPrivs(final ContentEntityObject contentEntity)
  {
    // An anonymous request yields a null user, which the overload below turns into false.
    final User user = MacroUtils.getAuthenticatedUser();
    return hasEditPrivs(user, contentEntity);
  }

  /**
   * Determines if the provided user has edit privileges to the given object.
   *
   * @param user
   *          the user to check for edit privileges.
   * @param contentEntity
   *          the object which will be checked for edit priviliges.
   * @return {@code true} if the calling user has edit privileges and
   *         {@code false} otherwise.
   */
  public boolean hasEditPrivs(final User user,
      final ContentEntityObject contentEntity)
  {
    // A null user never has edit privileges; the permission manager is not asked in that case.
    final boolean hasEditPrivs = user != null ? permissionManager.hasPermission(
        user, Permission.EDIT, contentEntity) : false;
    return hasEditPrivs;
  }
}
