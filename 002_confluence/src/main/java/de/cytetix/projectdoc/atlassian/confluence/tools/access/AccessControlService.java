package de.cytetix.projectdoc.atlassian.confluence.tools.access;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

/**
 * Service to control if the current user has write access to Confluence.
 */
public interface AccessControlService {
  /**
   * Checks if the access mode to Confluence is not in read-only mode. Throws a
   * {@link ReadOnlyException} if Confluence is in read-only mode.
   * 
   * @throws ReadOnlyException
   *           if Confluence is in read-only mode.
   */
  void checkAccess() throws ReadOnlyException;

  /**
   * Checks if the access mode to Confluence is not in read-only mode. Throws a
   * {@link ReadOnlyException} if Confluence is in read-only mode.
   * 
   * @param i18n
   *          the user specific i18n instance
   * @throws ReadOnlyException
   *           if Confluence is in read-only mode.
   */
  void checkAccess(I18NBean i18n) throws ReadOnlyException;

  /**
   * Checks if the access mode to Confluence is not in read-only mode. If
   * Confluence is in read-only mode an {@link ReadOnlyException} is thrown if
   * the user is not a Confluence administrator.
   * 
   * @param user
   *          the user involved with the operation
   * @throws ReadOnlyException
   *           if Confluence is in read-only mode and the user is not a
   *           Confluence administrator.
   */
  void checkAccessButAllowAdminAccess(@Nullable ProjectdocUser user)
      throws ReadOnlyException;

  /**
   * Checks if the access mode to Confluence is not in read-only mode. If
   * Confluence is in read-only mode an {@link ReadOnlyException} is thrown if
   * the user is not a Confluence administrator.
   * 
   * @param user
   *          the user involved with the operation
   * @param i18n
   *          the user specific i18n instance
   * @throws ReadOnlyException
   *           if Confluence is in read-only mode and the user is not a
   *           Confluence administrator.
   */
  void checkAccessButAllowAdminAccess(@Nullable ProjectdocUser user,
      I18NBean i18n) throws ReadOnlyException;

  /**
   * @return {@code true} if the Confluence is in read-only mode.
   */
  boolean isReadOnlyMode();
}
