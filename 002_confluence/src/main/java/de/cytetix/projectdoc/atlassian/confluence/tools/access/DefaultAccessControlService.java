/*
 * Enforces Confluence's read-only access mode for write operations. It asks the AccessModeService
 * for the current mode and throws a ReadOnlyException with a localized message when a write must
 * be refused. The admin-tolerant variants let a non-null user who is a system administrator
 * through even in read-only mode, and treat a null user as a non-administrator. If no I18NBean is
 * passed in, the message text comes from the user's own bean or, when there is no user, from the
 * I18nService.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.access;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

public class DefaultAccessControlService  implements AccessControlService
{
  // ********************************* Fields *********************************

  private final AccessModeService accessModeService;

  private final I18nService i18nService;

  // ****************************** Initializers ******************************

  public DefaultAccessControlService(final AccessModeService accessModeService,
      final I18nService i18nService) {
    this.accessModeService = accessModeService;
    this.i18nService = i18nService;
  }

  // ********************************** Code **********************************

  @Override
  public void checkAccess() throws ReadOnlyException
  {
    if (this.accessModeService.isReadOnlyAccessModeEnabled())
    {
      signalReadOnlyMode(i18nService.createI18n());
    }
  }

  @Override
  public void checkAccess(final I18NBean i18n) throws ReadOnlyException
  {
    if (this.accessModeService.isReadOnlyAccessModeEnabled())
    {
      signalReadOnlyMode(i18n);
    }
  }

  @Override
  public void checkAccessButAllowAdminAccess(final ProjectdocUser user)
      throws ReadOnlyException
  {
    if (isReadOnlyAndUserNotAdmin(user))
    {
      // The user's language is preferred for the message, so an absent user falls back to the
      // service's default i18n bean.
      signalReadOnlyMode(
          user != null ? user.createI18n() : i18nService.createI18n());
    }
  }

  @Override
  public void checkAccessButAllowAdminAccess(final ProjectdocUser user,
      final I18NBean i18n) throws ReadOnlyException
  {
    if (isReadOnlyAndUserNotAdmin(user))
    {
      signalReadOnlyMode(i18n);
    }
  }

  private boolean isReadOnlyAndUserNotAdmin(final ProjectdocUser user)
  {
    // The mode is checked first, so the user's admin status is only looked at when read-only mode
    // is actually on.
    return this.accessModeService.isReadOnlyAccessModeEnabled()
        && (user == null || !user.isSystemAdministrator());
  }

  private void signalReadOnlyMode(final I18NBean i18n)
  {
    // This never returns normally, and callers rely on the throw to abort the operation.
    throw new ReadOnlyException(
        i18n.getText("de.cytetix.projectdoc.service.accessControl.readOnlyMode.rejected"));
  }

  @Override
  public boolean isReadOnlyMode()
  {
    return this.accessModeService.isReadOnlyAccessModeEnabled();
  }
}
