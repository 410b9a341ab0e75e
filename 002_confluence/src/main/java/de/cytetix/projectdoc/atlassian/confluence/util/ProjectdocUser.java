package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserKey;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Access to the current user service.
 */
public interface ProjectdocUser
{
  /**
   * Key of the current user, or null if no user is authenticated.
   */
  UserKey getKey();

  /**
   * Current authenticated user, or null for anonymous access.
   */
  ConfluenceUser getUser();

  UserAccessor getUserAccessor();

  TimeZone getTimeZone();

  FormatSettingsManager getFormatSettingsManager();

  LocaleManager getLocaleManager();

  I18NBeanFactory getI18nBeanFactory();

  /**
   * Locale used for i18n and formats; the implementation returns the site default, not a per-user
   * locale.
   */
  Locale fetchLocale();

  /**
   * Creates an i18n bundle for the locale returned by fetchLocale.
   */
  I18NBean createI18n();

  I18NBean createI18n(final Locale locale);

  /**
   * Date formatter built from the current user's preferences.
   */
  DateFormatter getDateFormatter();

  /**
   * Creates a date format as specified by the user.
   *
   * @param pattern the pattern of the format, e.g. {@code yyyy-MM-dd}. See the Javadoc of
   *     {@link java.text.SimpleDateFormat} for details on the symbols that can be used
   *     in the pattern. The special values {@code date}, {@code datetime}, and
   *     {@code time} represent the default values for dates as configured in
   *     Confluence.
   * @return the format as configured by the current user.
   */
  DateFormat getDateFormat(final String pattern);

  /**
   * Creates a number format; the special values "integer", "decimal" and "currency" select
   * configured defaults, blank means "integer".
   */
  NumberFormat getNumberFormat(String pattern);

  /**
   * Checks for write permissions on the provided entity.
   *
   * @param entity the entity to check write permissions for.
   * @return {@code true} if the current user has write permissions on the provided entity, {@code false} otherwise.
   */
  boolean hasPermissionsToWrite(@Nullable ContentEntityObject entity);

  /**
   * Checks for view permissions on the provided entity.
   *
   * @param entity the entity to check view permissions for.
   * @return {@code true} if the current user has view permissions on the provided entity, {@code false} otherwise.
   */
  boolean hasPermissionsToView(@Nullable ContentEntityObject entity);

  /**
   * Checks view permissions on the page backing the provided properties document; null is treated
   * like the other overloads.
   */
  boolean hasPermissionsToView(@Nullable ProjectdocPropertiesDocumentFacade propertiesDocument);

  /**
   * Checks for view permissions on the provided space.
   *
   * @param space the space to check view permissions for.
   * @return {@code true} if the current user has view permissions on the provided space, {@code false} otherwise.
   */
  boolean hasPermissionsToView(@Nullable Space space);

  /**
   * Checks for write permissions on the provided space.
   *
   * @param space the space to check write permissions for.
   * @return {@code true} if the current user has write permissions on the provided space, {@code false} otherwise.
   */
  boolean hasPermissionsToWrite(@Nullable Space space);

  /**
   * Checks for administer permissions on the provided space.
   *
   * @param space the space to check administer permissions for.
   * @return {@code true} if the current user has administer permissions on the provided space, {@code false} otherwise.
   */
  boolean hasPermissionsToAdminister(@Nullable Space space);

  /**
   * Checks for system administrator permissions.
   *
   * @return {@code true} if the current user is system administrator, {@code false} otherwise.
   */
  boolean isSystemAdministrator();

  /**
   * Checks if the user has authenticated.
   *
   * @return {@code true} if the user is authenticated, {@code false} otherwise.
   */
  boolean isAuthenticated();

  /**
   * Creates a calendar for the given time zone and locale; the time zone must be non-null.
   */
  Calendar createCalendar(final TimeZone timeZone, final Locale locale);

  /**
   * Creates a calendar for the current user's time zone and fetchLocale.
   */
  Calendar createCalendar();

  /**
   * Provides access to global application properties.
   *
   * @return the services.
   */
  ApplicationProperties getApplicationProperties();

  /**
   * Provides access to data on the application status.
   *
   * @return the service.
   */
  BootstrapManager getBootstrapManager();

  /**
   * The user name of the current user.
   *
   * @return the name of the current user, or a placeholder for anonymous users
   *     if the user is not authenticated.
   */
  Object getName();
}
