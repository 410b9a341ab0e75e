/*
 * Implements ProjectdocUser on top of eight injected Confluence and SAL services, resolving every
 * user-dependent call against MacroUtils.getAuthenticatedUser(), which is fetched anew on each
 * call rather than stored. The locale is always the site default (or the JVM default when no
 * LocaleManager was injected), while the time zone comes from the current user's preferences (or
 * the SAL default zone when no UserAccessor was injected). Date and number formats turn the
 * keywords date, datetime, time, integer, decimal and currency into the site's configured
 * patterns. Each permission check on an entity, space or properties document treats a null target
 * as granted before asking the PermissionManager.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple wrapper around services for the current user.
 */
public class ProjectdocUserService implements ProjectdocUser
{
  // --- members --------------------------------------------------------------

  /**
   * Provides access to i18n services.
   */
  private final LocaleManager localeManager;

  /**
   * Creates i18n bundles in a locale specified.
   */
  private final I18NBeanFactory i18nBeanFactory;

  /**
   * Supplies the site's configured date, date-time, time, long-number and decimal patterns, used
   * whenever a format keyword or a blank pattern is requested.
   */
  private final FormatSettingsManager formatSettingsManager;

  /**
   * When this is null, getTimeZone and getDateFormat take their fallback branches instead of
   * reading the current user's preferences.
   */
  private final UserAccessor userAccessor;

  /**
   * Answers every permission question; each check passes it the current authenticated user, which
   * is null for anonymous requests.
   */
  private final PermissionManager permissionManager;

  private final BootstrapManager bootstrapManager;

  private final ApplicationProperties applicationProperties;

  /**
   * Consulted only by getTimeZone, and only when userAccessor is null, to supply the default zone.
   */
  private final TimeZoneManager timeZoneManager;

  // --- constructor ----------------------------------------------------------

  public ProjectdocUserService(final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final FormatSettingsManager formatSettingsManager,
      final UserAccessor userAccessor,
      final PermissionManager permissionManager,
      final BootstrapManager bootstrapManager,
      final ApplicationProperties applicationProperties,
      final TimeZoneManager timeZoneManager)
  {
    // Every service is stored as given, with no null checks; only localeManager and userAccessor
    // are later tested for null before use.
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.formatSettingsManager = formatSettingsManager;
    this.userAccessor = userAccessor;
    this.permissionManager = permissionManager;
    this.bootstrapManager = bootstrapManager;
    this.applicationProperties = applicationProperties;
    this.timeZoneManager = timeZoneManager;
  }

  // --- ProjectDocUser -------------------------------------------------------

  @Override
  public UserAccessor getUserAccessor()
  {
    return userAccessor;
  }

  @Override
  public FormatSettingsManager getFormatSettingsManager()
  {
    return formatSettingsManager;
  }

  @Override
  public LocaleManager getLocaleManager()
  {
    return localeManager;
  }

  @Override
  public I18NBeanFactory getI18nBeanFactory()
  {
    return i18nBeanFactory;
  }

  @Override
  public BootstrapManager getBootstrapManager()
  {
    return bootstrapManager;
  }

  @Override
  public ApplicationProperties getApplicationProperties()
  {
    return applicationProperties;
  }

  /**
   * Yields null whenever getUser returns null, so callers must handle anonymous requests
   * themselves.
   */
  @Override
  public UserKey getKey()
  {
    final ConfluenceUser user = getUser();
    if (user != null)
    {
      return user.getKey();
    }

    return null;
  }

  @Override
  @Nullable
  public ConfluenceUser getUser()
  {
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    return user;
  }

  /**
   * Anonymous requests get the literal placeholder {anonymous} instead of null.
   */
  @Override
  public Object getName()
  {
    final ConfluenceUser user = getUser();
    if (user == null)
    {
      return "{anonymous}";
    }

    return user.getName();
  }

  /**
   * Unlike the other permission checks there is no null short-circuit: the current user, possibly
   * null, goes straight to the PermissionManager.
   */
  @Override
  public boolean isSystemAdministrator()
  {
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final boolean permissionGranted =
        permissionManager.isSystemAdministrator(user);
    return permissionGranted;
  }

  @Override
  public boolean isAuthenticated()
  {
    return getUser() != null;
  }

  /**
   * Uses the site default locale, not a per-user one, so createI18n(), createCalendar(),
   * getDateFormat and the currency format all share one locale.
   */
  @Override
  public Locale fetchLocale()
  {
    if (localeManager != null)
    {
      return localeManager.getSiteDefaultLocale();
    }
    else
    {
      return Locale.getDefault();
    }
  }

  @Override
  public I18NBean createI18n()
  {
    final Locale locale = fetchLocale();
    return createI18n(locale);
  }

  @Override
  public I18NBean createI18n(final Locale locale)
  {
    final I18NBean i18n = i18nBeanFactory.getI18NBean(locale);
    return i18n;
  }

  @Override
  public Calendar createCalendar()
  {
    final TimeZone timezone = getTimeZone();
    final Locale locale = fetchLocale();

    return createCalendar(timezone, locale);
  }

  /**
   * Unwraps the Confluence TimeZone into a java.util.TimeZone for Calendar.getInstance, so
   * timeZone must not be null.
   */
  @Override
  public Calendar createCalendar(final TimeZone timeZone, final Locale locale)
  {
    return Calendar.getInstance(timeZone.getWrappedTimeZone(), locale);
  }

  /**
   * The fallback to the SAL default zone depends only on whether a UserAccessor was injected, not
   * on whether anyone is logged in; with an accessor, an anonymous request still asks it for
   * preferences of a null user.
   */
  @Override
  public TimeZone getTimeZone()
  {
    if (userAccessor != null)
    {
      final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
      final ConfluenceUserPreferences prefs =
          userAccessor.getConfluenceUserPreferences(user);
      final TimeZone timeZone = prefs.getTimeZone();
      return timeZone;
    }
    else
    {
      final java.util.TimeZone timeZone =
          timeZoneManager.getDefaultTimeZone();
      return TimeZone.getInstance(timeZone);
    }
  }

  /**
   * Combines the current user's preferences with the site format settings and locale manager;
   * unlike getTimeZone there is no branch for a missing UserAccessor.
   */
  @Override
  public DateFormatter getDateFormatter()
  {
    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final ConfluenceUserPreferences prefs =
        userAccessor.getConfluenceUserPreferences(user);
    final DateFormatter format =
        prefs.getDateFormatter(formatSettingsManager, localeManager);
    return format;
  }

  /**
   * With a UserAccessor the result goes through createFormat and gets the user's time zone and
   * strict parsing; without one it is the plain SimpleDateFormat from createDateFormat, which
   * keeps the JVM default zone and lenient parsing.
   */
  @Override
  public DateFormat getDateFormat(final String pattern)
  {
    final Locale locale = fetchLocale();
    if (userAccessor != null)
    {
      final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
      final ConfluenceUserPreferences prefs =
          userAccessor.getConfluenceUserPreferences(user);
      final TimeZone timeZone = prefs.getTimeZone();

      final DateFormat format = createFormat(pattern, locale, timeZone);
      return format;
    }
    else
    {
      return createDateFormat(pattern, locale);
    }
  }

  @Override
  public NumberFormat getNumberFormat(final String pattern)
  {
    final NumberFormat format = createNumberFormat(pattern);
    return format;
  }

  /**
   * Turning leniency off makes parsing reject out-of-range fields, such as month 13, instead of
   * rolling them into the next year.
   */
  private DateFormat createFormat(final String pattern, final Locale locale,
      final TimeZone timeZone)
  {
    final DateFormat format = createDateFormat(pattern, locale);

    format.setLenient(false);
    format.setTimeZone(timeZone.getWrappedTimeZone());
    return format;
  }

  /**
   * Blank or date selects the configured date pattern, datetime and time their own configured
   * patterns; any other value is taken verbatim as a SimpleDateFormat pattern, so a malformed one
   * throws IllegalArgumentException.
   */
  private DateFormat createDateFormat(final String pattern, final Locale locale)
  {
    final String resolvedPattern;
    if (StringUtils.isBlank(pattern) || "date".equals(pattern))
    {
      resolvedPattern = formatSettingsManager.getDateFormat();
    }
    else if ("datetime".equals(pattern))
    {
      resolvedPattern = formatSettingsManager.getDateTimeFormat();
    }
    else if ("time".equals(pattern))
    {
      resolvedPattern = formatSettingsManager.getTimeFormat();
    }
    else
    {
      resolvedPattern = pattern;
    }
    final DateFormat format = new SimpleDateFormat(resolvedPattern, locale);
    return format;
  }

  /**
   * Blank or integer selects the long-number pattern and decimal the decimal pattern; currency
   * returns early with a currency format for the site locale. Any other value becomes a
   * DecimalFormat pattern, whose symbols come from the JVM default locale rather than fetchLocale.
   */
  private NumberFormat createNumberFormat(final String pattern)
  {
    final String resolvedPattern;
    if (StringUtils.isBlank(pattern) || "integer".equals(pattern))
    {
      resolvedPattern = formatSettingsManager.getLongNumberFormat();
    }
    else if ("decimal".equals(pattern))
    {
      resolvedPattern = formatSettingsManager.getDecimalNumberFormat();
    }
    else if ("currency".equals(pattern))
    {
      final NumberFormat format =
          NumberFormat.getCurrencyInstance(fetchLocale());
      return format;
    }
    else
    {
      resolvedPattern = pattern;
    }
    final NumberFormat format = new DecimalFormat(resolvedPattern);
    return format;
  }

  /**
   * A null entity is reported as writable; otherwise Permission.EDIT is checked for the current
   * user on that entity.
   */
  @Override
  public boolean hasPermissionsToWrite(final ContentEntityObject entity)
  {
    if (entity == null)
    {
      return true;
    }

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final boolean permissionGranted =
        permissionManager.hasPermission(user, Permission.EDIT, entity);
    return permissionGranted;
  }

  /**
   * A null entity is reported as viewable; otherwise Permission.VIEW is checked for the current
   * user.
   */
  @Override
  public boolean hasPermissionsToView(final ContentEntityObject entity)
  {
    if (entity == null)
    {
      return true;
    }

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final boolean permissionGranted =
        permissionManager.hasPermission(user, Permission.VIEW, entity);
    return permissionGranted;
  }

  /**
   * The space checks for EDIT, ADMINISTER and VIEW all follow the same rule: a null space grants,
   * otherwise the PermissionManager decides for the current user.
   */
  @Override
  public boolean hasPermissionsToWrite(final Space space)
  {
    if (space == null)
    {
      return true;
    }

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final boolean permissionGranted =
        permissionManager.hasPermission(user, Permission.EDIT, space);
    return permissionGranted;
  }

  @Override
  public boolean hasPermissionsToAdminister(final Space space)
  {
    if (space == null)
    {
      return true;
    }

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final boolean permissionGranted =
        permissionManager.hasPermission(user, Permission.ADMINISTER, space);
    return permissionGranted;
  }

  @Override
  public boolean hasPermissionsToView(final Space space)
  {
    if (space == null)
    {
      return true;
    }

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    final boolean permissionGranted =
        permissionManager.hasPermission(user, Permission.VIEW, space);
    return permissionGranted;
  }

  /**
   * Resolves the facade to its content entity and delegates to the entity check, so a document
   * whose content entity is null is also reported as viewable.
   */
  @Override
  public boolean hasPermissionsToView(
      final ProjectdocPropertiesDocumentFacade propertiesDocument)
  {
    if (propertiesDocument == null)
    {
      return true;
    }

    final ConfluenceDocument confluenceDocument =
        propertiesDocument.getConfluenceDocument();
    final ContentEntityObject entity =
        confluenceDocument.getContentEntityObject();
    final boolean permissionGranted = hasPermissionsToView(entity);
    return permissionGranted;
  }
}
