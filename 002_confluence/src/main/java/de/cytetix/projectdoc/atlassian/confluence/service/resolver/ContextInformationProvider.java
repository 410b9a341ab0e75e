/*
 * Builds a fixed lookup of context values for placeholder replacement while it is constructed. The
 * values are the date and time formatted for the given user, a date token in a fixed pattern, and
 * the user's name, full name and email. Each value is wrapped as a plain literal document property
 * keyed by its constant. Later lookups only read this map, so every value stays fixed at the date
 * passed in, or at construction time for the one-argument constructor.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.resolver;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides context values (dates and current user) for placeholder
 * replacements.
 */
public class ContextInformationProvider {
  // ********************************* Fields *********************************

  public static final String PAGE_TITLE = "pageTitle";

  public static final String PARENT_PAGE_TITLE = "parentPageTitle";

  public static final String SPACE_KEY = "spaceKey";

  public static final String SPACE_NAME = "spaceName";

  public static final String CURRENT_DATE_TOKEN = "currentDateToken";

  public static final String CURRENT_DATE = "currentDate";

  public static final String CURRENT_TIME = "currentTime";

  public static final String CURRENT_WEEK = "currentWeek";

  public static final String CURRENT_MONTH = "currentMonth";

  public static final String CURRENT_YEAR = "currentYear";

  public static final String CURRENT_USER_ID = "currentUserId";

  public static final String CURRENT_USER = "currentUser";

  public static final String CURRENT_USER_EMAIL = "currentUserEmail";

  /**
   * Supplies both the date formatter and the Confluence user that are read during construction.
   */
  private final ProjectdocUser user;

  private final Map<String, DocumentProperty> dictionary =
      new HashMap<String, DocumentProperty>();

  // ****************************** Constructors ******************************

  public ContextInformationProvider(final ProjectdocUser user) {
    this(user, new Date());
  }

  public ContextInformationProvider(final ProjectdocUser user, final Date date) {
    this.user = user;
    // The map is filled once here, and nothing adds to it afterwards.
    provideDates(date);
  }

  // ********************************* Methods ********************************

  private void provideDates(final Date date) {
    // The user's own formatter is used, so currentDate and currentTime follow that user's
    // settings, unlike the token below.
    final DateFormatter formatter = user.getDateFormatter();

    final String dateString = formatter.format(date);
    dictionary.put(CURRENT_DATE, createProperty(CURRENT_DATE, dateString));

    final String timeString = formatter.formatTime(date);
    dictionary.put(CURRENT_TIME, createProperty(CURRENT_TIME, timeString));

    // A fixed year-month-day pattern gives a token that does not depend on user settings; a new
    // SimpleDateFormat is made on each call because instances of that class are not thread-safe.
    final DateFormat stdDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    final String tokenDateString = stdDateFormat.format(date);
    dictionary.put(CURRENT_DATE_TOKEN,
        createProperty(CURRENT_DATE_TOKEN, tokenDateString));

    // The user entries go into the same map as the dates, so getProperty resolves them the same
    // way as currentDate.
    final ConfluenceUser confUser = user.getUser();
    dictionary.put(CURRENT_USER_ID,
        createProperty(CURRENT_USER_ID, confUser.getName()));
    dictionary.put(CURRENT_USER,
        createProperty(CURRENT_USER, confUser.getFullName()));
    dictionary.put(CURRENT_USER_EMAIL,
        createProperty(CURRENT_USER_EMAIL, confUser.getEmail()));
  }

  private DocumentProperty createProperty(final String propertyName,
      final String value) {
    final DocumentPropertyValue propertyValue =
        DocumentPropertyValue.createPlainLiteral(value);
    return DocumentProperty.createProperty(propertyName, propertyValue);
  }

  /**
   * Returns null for any name that provideDates did not put into the map, such as currentWeek or
   * pageTitle.
   */
  public DocumentProperty getProperty(final String propertyName) {
    return dictionary.get(propertyName);
  }

}
