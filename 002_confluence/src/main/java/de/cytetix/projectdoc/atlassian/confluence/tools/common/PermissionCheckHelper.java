/*
 * Decides whether the current user may see macro content guarded by the "required-permissions" and
 * "required-roles" macro parameters, and builds CSS class strings that name those restrictions.
 * hasPermissionToAccess first applies the permission keyword and then, unless the keyword already
 * settled the answer, falls through to the role check. The role check resolves comma-separated
 * group names through the GroupManager and passes if the user belongs to any one of them. The
 * injected managers and macro context are held in final fields and shared by every check; unknown
 * group names raise IllegalArgumentException, which hasAnyRoleSafe turns into false.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.auth.AuthHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the permission for applying roles against properties.
 */
public class PermissionCheckHelper
{
  /**
   * The name of the macro parameter to access the required roles.
   */
  public static final String PARAM_REQUIRED_ROLES = "required-roles";

  /**
   * The name of the macro parameter to access the required permissions.
   */
  public static final String PARAM_REQUIRED_PERMISSIONS =
      "required-permissions";

  /**
   * Fallback handed to MacroUtils.getParameter; it matches none of the other keywords, so access
   * then depends on the roles alone.
   */
  private static final String PERMISSION_NONE_REQUIRED =
      "no-permissions-required";

  /**
   * Keyword under which only anonymous users get access; roles are not consulted at all.
   */
  private static final String PERMISSION_NOT_AUTHENTICATED =
      "not-authenticated";

  /**
   * Keyword that refuses anonymous users; logged-in users still go on to the role check.
   */
  private static final String PERMISSION_AUTHENTICATED = "authenticated";

  /**
   * Keyword that requires edit privileges, as judged by AuthHelper, before roles are checked.
   */
  private static final String PERMISSION_WRITE_ACCESS = "write-access";

  /**
   * Constant for CSS selectors how access was restricted.
   */
  public static final String CSS_SELECTOR_PREFIX =
      "projectdoc-section-access-";

  /**
   * Set once in the constructor and never reassigned; the helper keeps no other state.
   */
  private final ProjectdocMacroContext macroContext;
  private final PermissionManager permissionManager;
  private final GroupManager groupManager;
  private final SpaceAdminCenter spaceAdminCenter;

  public PermissionCheckHelper(final ProjectdocMacroContext macroContext,
      final PermissionManager permissionManager,
      final GroupManager groupManager, final SpaceAdminCenter spaceAdminCenter)
  {
    this.macroContext = macroContext;
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  // ********************************* Facets *********************************

  public ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  public PermissionManager getPermissionManager()
  {
    return permissionManager;
  }

  public GroupManager getGroupManager()
  {
    return groupManager;
  }

  public SpaceAdminCenter getSpaceAdminCenter()
  {
    return spaceAdminCenter;
  }

  // ********************************* Methods ********************************

  // --- get/is/has -----------------------------------------------

  public boolean hasEditPermissions(final ConversionContext context)
  {
    // The user is null for anonymous visitors; unlike isNoReader, no space property is consulted
    // here.
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final ContentEntityObject entity = context.getEntity();
    final boolean hasEditPermission =
        permissionManager.hasPermission(user, Permission.EDIT, entity);
    return hasEditPermission;
  }

  /**
   * Example: required-permissions "authenticated" and required-roles "Dev, QA" give
   * "projectdoc-section-access-authenticated" followed by one prefixed class each for "dev" and
   * "qa" after CSS normalization. Role names are not looked up here, so unknown names do not throw
   * as they do in getRequiredRoles.
   */
  public String getNormalizedCssSelectors(final Map<String, String> parameters)
  {
    final StringBuilder buffer = new StringBuilder(128);

    // Permission
    final String requiredPermission =
        MacroUtils.getParameter(parameters, PARAM_REQUIRED_PERMISSIONS,
            PERMISSION_NONE_REQUIRED);
    // The permission value is appended as given, without normalization, so the string always
    // starts with exactly one permission class.
    buffer.append(CSS_SELECTOR_PREFIX).append(requiredPermission);

    // Roles
    final String requiredRolesParam =
        MacroUtils.getParameter(parameters, PARAM_REQUIRED_ROLES, null);
    if (StringUtils.isNotBlank(requiredRolesParam))
    {
      for (final String roleName : Utils.splitByComma(requiredRolesParam))
      {
        // Lower-casing with a fixed locale makes "QA" and "qa" yield the same selector, mirroring
        // the lowercasing done before group lookup.
        final String normalizedRole =
            EncodingUtils
                .normalizeToCssSelector(Utils.trim(roleName)
                    .toLowerCase(Locale.ENGLISH));
        buffer.append(' ').append(CSS_SELECTOR_PREFIX).append(normalizedRole);
      }
    }

    return buffer.toString();
  }

  /**
   * Order matters: the anonymous test, the not-authenticated test and the write-access test run
   * before roles. Any other keyword value imposes nothing beyond the role check.
   */
  public boolean hasPermissionToAccess(final Map<String, String> parameters,
      final ConversionContext context) throws EntityException
  {
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();

    // Permission
    final String requiredPermission =
        MacroUtils.getParameter(parameters, PARAM_REQUIRED_PERMISSIONS,
            PERMISSION_NONE_REQUIRED);

    final boolean hideFromAnonymous =
        PERMISSION_AUTHENTICATED.equals(requiredPermission);
    if (user == null && hideFromAnonymous)
    {
      return false;
    }

    final boolean hideFromAuthenticated =
        PERMISSION_NOT_AUTHENTICATED.equals(requiredPermission);
    // Decided here without roles: anonymous gives true, any logged-in user gives false.
    if (hideFromAuthenticated)
    {
      if (user == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    final boolean hideFromReadOnly =
        PermissionCheckHelper.PERMISSION_WRITE_ACCESS
            .equals(requiredPermission);
    if (hideFromReadOnly)
    {
      final ContentEntityObject entity = context.getEntity();
      // A new AuthHelper is built per call from the shared managers.
      final AuthHelper auth =
          new AuthHelper(permissionManager, spaceAdminCenter);
      final boolean hasEditPermission =
          auth.hasEditPrivsAndIsNotPretendingOtherwise(user, context, entity);
      if (!hasEditPermission)
      {
        return false;
      }
    }

    return checkRoles(parameters, user);
  }

  private boolean checkRoles(final Map<String, String> parameters,
      final ConfluenceUser user) throws EntityException
  {
    final Set<Group> requiredRoles = getRequiredRoles(parameters);
    return checkRoles(requiredRoles, user);
  }

  private boolean checkRoles(final String rolesString,
  /**/final ConfluenceUser user) throws EntityException
  {
    final Set<Group> requiredRoles = getRequiredRoles(rolesString);
    return checkRoles(requiredRoles, user);
  }

  /**
   * An empty set means unrestricted and returns true even for anonymous users; otherwise anonymous
   * gets false and a logged-in user passes on the first group membership found. Example: required
   * {dev, qa}, user only in qa, gives true.
   */
  private boolean checkRoles(final Set<Group> requiredRoles,
      final ConfluenceUser user) throws EntityException
  {
    if (!requiredRoles.isEmpty())
    {
      if (user == null)
      {
        return false;
      }
      else
      {
        for (final Group role : requiredRoles)
        {
          final boolean isMember = groupManager.hasMembership(role, user);
          if (isMember)
          {
            return true;
          }
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Reads the required-roles parameter and resolves it; the same exceptions as the string variant
   * apply.
   */
  public Set<Group> getRequiredRoles(final Map<String, String> parameters)
      throws IllegalArgumentException, EntityException
  {
    final String requiredRolesParam =
        MacroUtils.getParameter(parameters, PARAM_REQUIRED_ROLES, null);
    return getRequiredRoles(requiredRolesParam);
  }

  /**
   * A null or blank string yields an empty set, meaning no role restriction. Each name is trimmed
   * and lower-cased before lookup, and the first unknown name throws, discarding any groups
   * already collected.
   */
  private Set<Group> getRequiredRoles(final String requiredRolesString)
      throws EntityException
  {
    final Set<Group> roles = new HashSet<Group>();
    if (StringUtils.isBlank(requiredRolesString))
    {
      return roles;
    }

    for (final String roleName : requiredRolesString.split(","))
    {
      final String normalizedRole =
          Utils.trim(roleName).toLowerCase(Locale.ENGLISH);
      final Group role = groupManager.getGroup(normalizedRole);
      if (role == null)
      {
        throw new IllegalArgumentException("Unknown role: " + normalizedRole);
      }
      else
      {
        roles.add(role);
      }
    }
    return roles;
  }

  /**
   * When macroContext reports the space property "pretend-being-a" as "reader", the result is
   * false regardless of real permissions; otherwise it equals the EDIT permission check.
   */
  public boolean isNoReader(final ConversionContext context)
  {
    if (macroContext.doesSpacePropertyMatch("pretend-being-a", "reader"))
    {
      return false;
    }
    return hasEditPermissions(context);
  }

  /**
   * Uses the current user; a blank string means unrestricted and returns true. Unknown role names
   * propagate as IllegalArgumentException.
   */
  public boolean hasAnyRole(final String rolesString) throws EntityException
  {
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    return checkRoles(rolesString, user);
  }

  /**
   * Any exception, including an unknown role name or an EntityException, becomes false.
   */
  public boolean hasAnyRoleSafe(final String rolesString)
  {
    try
    {
      return hasAnyRole(rolesString);
    }
    catch (final Exception e)
    {
      // Defined behavior is not to throw an exception at all.
      return false;
    }
  }

  /**
   * A blank string short-circuits to true without any group lookup.
   */
  public boolean notSpecifiedOrhasAnyRoleSafe(final String rolesString)
  {
    return StringUtils.isBlank(rolesString) || hasAnyRoleSafe(rolesString);
  }
}
