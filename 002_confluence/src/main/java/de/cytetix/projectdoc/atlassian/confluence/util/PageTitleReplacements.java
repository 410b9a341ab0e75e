/*
 * Expands @-placeholders in a page title or string. replaceAll runs the steps in a fixed order:
 * page or draft context values, then the fixed-format date and time, then user or team values,
 * then month, week, year and user-formatted date, and for pages last a counter from the parent
 * page. The String overload skips the entity step and the counter. Both injected managers may be
 * null, in which case draft space names and counters stay unresolved.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.ContentPropertyIncrementService;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.IncrementService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Replaces some tokens in a page title.
 */
public class PageTitleReplacements
{
  // ********************************* Fields *********************************

  public static final String PAGE_TITLE = "@pageTitle";
  public static final String PARENT_PAGE_TITLE = "@parentPageTitle";

  public static final String SPACE_KEY = "@spaceKey";
  public static final String SPACE_NAME = "@spaceName";

  public static final String CURRENT_DATE_TOKEN = "@currentDateToken";

  public static final String CURRENT_DATE = "@currentDate";
  public static final String CURRENT_TIME = "@currentTime";
  public static final String CURRENT_WEEK = "@currentWeek";
  public static final String CURRENT_MONTH = "@currentMonth";
  public static final String CURRENT_YEAR = "@currentYear";

  public static final String CURRENT_USER_ID = "@currentUserId";
  public static final String CURRENT_USER = "@currentUser";
  public static final String CURRENT_USER_EMAIL = "@currentUserEmail";

  /**
   * Null when the no-argument constructor is used; in that case a draft's space name falls back to
   * the placeholder itself.
   */
  private final SpaceManager spaceManager;

  private final ContentPropertyManager contentPropertyManager;

  // ******************************* Constructors *****************************

  public PageTitleReplacements()
  {
    this(null, null);
  }

  public PageTitleReplacements(final SpaceManager spaceManager,
      final ContentPropertyManager contentPropertyManager)
  {
    this.spaceManager = spaceManager;
    this.contentPropertyManager = contentPropertyManager;
  }

  // ********************************* Methods ********************************

  public String replace(final ConversionContext conversionContext,
      final String original)
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    return replace(entity, original);
  }

  public String replace(final ContentEntityObject entity, final String original)
  {
    // Blank input and input with no usable '@' are returned as the same instance, with no entity
    // lookups.
    if (StringUtils.isBlank(original) || !hasPlaceholder(original))
    {
      return original;
    }

    final String label;
    if (entity instanceof Page)
    {
      final Page page = (Page) entity;
      final String pageTitle = page.getDisplayTitle();
      final Page parentPage = page.getParent();
      // The parent is read with getTitle while the page itself uses getDisplayTitle; a page
      // without a parent or space gets an empty string for that token.
      final String parentPageTitle = parentPage != null ? parentPage.getTitle() : "";

      final String spaceKey = page.getSpaceKey();
      final Space space = page.getSpace();
      final String spaceName = (space != null) ? space.getName() : "";

      final String[] searchList = new String[]
      { PAGE_TITLE, PARENT_PAGE_TITLE, SPACE_KEY, SPACE_NAME };
      final String[] replacementList = new String[]
      { pageTitle, parentPageTitle, spaceKey, spaceName };
      // replaceEach does not replace tokens that appear inside replacement values. A title
      // that contains a placeholder is not expanded again.
      label =
          StringUtils.replaceEach(original, searchList,
              replacementList);
    }
    else if (entity instanceof Draft)
    {
      final Draft draft = (Draft) entity;
      final String spaceKey = draft.getDraftSpaceKey();
      final String spaceName;
      if (spaceManager != null)
      {
        final Space space = spaceManager.getSpace(spaceKey);
        // Falling back to the token text keeps "@spaceName" visible in the title rather than
        // removing it.
        spaceName = (space != null) ? space.getName() : SPACE_NAME;
      }
      else
      {
        spaceName = SPACE_NAME;
      }

      final String[] searchList = new String[]
      { PARENT_PAGE_TITLE, SPACE_KEY, SPACE_NAME };
      // The parent title maps to itself, so a draft keeps "@parentPageTitle" as is; "@pageTitle"
      // is not searched for drafts at all.
      final String[] replacementList = new String[]
      { PARENT_PAGE_TITLE, spaceKey, spaceName };
      label = StringUtils.replaceEach(original, searchList, replacementList);
    }
    else
    {
      // Entities that are neither Page nor Draft pass through unchanged.
      label = original;
    }

    return label;
  }

  private static boolean hasPlaceholder(final String original)
  {
    final int index = original.indexOf('@');
    // A title whose only '@' is its last character, such as "Notes@", counts as having no
    // placeholder.
    final boolean found = index != -1 &&  index < original.length() - 1;
    return found;
  }

  public static String replaceDateToken(final String input, final Date date)
  {
    String label = input;
    if (label.contains(CURRENT_DATE_TOKEN))
    {
      final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      final String dateString = format.format(date);
      return label.replace(CURRENT_DATE_TOKEN, dateString);
    }
    else if (label.contains(CURRENT_TIME))
    {
      // "HH" is the 24-hour clock, so 14:05 becomes "14:05:00".
      final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
      final String dateString = format.format(date);
      return label.replace(CURRENT_TIME, dateString);
    }

    return label;
  }

  public static String replaceUserToken(final String input,
      final Map<String, Object> context, final ProjectdocUser user)
  {
    if (input.contains(CURRENT_USER))
    {
      final ConfluenceUser confUser = user.getUser();
      // On a tie at the same position replaceEach prefers the earlier search string, so in
      // "@currentUserId" the id token wins over "@currentUser" and no "Id" is left over.
      final String[] searchList =
          new String[]
          {
              CURRENT_USER_ID, CURRENT_USER_EMAIL, CURRENT_USER };
      final String[] userValues = calcUserReplacement(context, confUser);
      // The helper returns name, full name, email; this reorders them to match the search list, so
      // the id gets the name, the email token the email and "@currentUser" the full name.
      final String[] replacementList =
          new String[]
          { userValues[0], userValues[2], userValues[1] };
      final String label =
          StringUtils.replaceEach(input, searchList, replacementList);
      return label;
    }

    return input;
  }

  static String[] calcUserReplacement(final Map<String, Object> context,
      final ConfluenceUser confUser)
  {
    // A non-blank team overrides the user for all three values; missing team id or email fall back
    // to the team name, e.g. team "Ops" alone yields "Ops" for id, name and email.
    final String team =
        Objects.toString(context.get("projectdoc.doctype.common.team"), null);
    final String teamId =
        Objects.toString(context.get("projectdoc.doctype.common.teamId"), team);
    final String teamEmail =
        Objects.toString(context.get("projectdoc.doctype.common.teamEmail"),
            team);

    final String name =
        StringUtils.isNotBlank(team) ? teamId : confUser.getName();
    final String fullName =
        StringUtils.isNotBlank(team) ? team : confUser.getFullName();
    final String email =
        StringUtils.isNotBlank(team) ? teamEmail : confUser.getEmail();
    return new String[]
    { name, fullName, email };
  }

  public String replaceAll(final ContentEntityObject entity,
      final Map<String, Object> context, final Date date,
      final ProjectdocUser user)
  {
    // The entity's own display title is the input; the order of these calls matters for the
    // date-token prefix clash and for resolving the user before the calendar tokens.
    String label = replace(entity, entity.getDisplayTitle());
    label = replaceDateToken(label, date);
    label = replaceUserToken(label, context, user);
    label = replaceTokens(label, date, user);

    if (IncrementService.isFeatureOn())
    {
      label = increment(label, entity);
    }

    return label;
  }

  public String replaceAll(final String input,
      final Map<String, Object> context, final Date date,
      final ProjectdocUser user)
  {
    String label = input;
    label = replaceDateToken(label, date);
    label = replaceUserToken(label, context, user);
    label = replaceTokens(label, date, user);

    return label;
  }

  private String increment(final String label, final ContentEntityObject entity)
  {
    if (entity instanceof Page && contentPropertyManager != null
        && label.indexOf("@inc:") != -1)
    {
      final Page parentPage = ((Page) entity).getParent();
      if (parentPage != null)
      {
        final ContentPropertyIncrementService service =
            new ContentPropertyIncrementService(contentPropertyManager,
                parentPage);
        // Only the literal "@inc:key" form is substituted; the counter service is created for the
        // parent page, not the page being titled.
        final String key = "key";

        // One increment per call, so every occurrence of the token in the title receives the same
        // number.
        final String replacement = service.increment(key);
        final String search = "@inc:" + key;
        final String result =
            StringUtils.replaceEachRepeatedly(label, new String[]
            { search }, new String[]
            { replacement });

        return result;
      }
    }

    return label;
  }

  public String replaceTokens(final String input, final Date date,
      final ProjectdocUser user)
  {
    // The calendar is mutated by the week step and again in calcYear, so the year is derived from
    // the end-of-week date set below.
    final Calendar calendar = user.createCalendar();
    calendar.setTime(date);

    String label = input;
    if (label.contains(CURRENT_MONTH))
    {
      // Calendar months are zero-based, so March yields "3", without zero padding.
      final String dateString = String.valueOf(calendar.get(Calendar.MONTH) + 1);
      label = input.replace(CURRENT_MONTH, dateString);
    }

    // Move to the end of the week to determine the week number.
    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
    calendar.add(Calendar.DAY_OF_MONTH, 6);
    final int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
    final String weekOfYearString = String.valueOf(weekOfYear);
    // Replaced without a contains check, since replace leaves text without the token unchanged.
    label = label.replace(CURRENT_WEEK, weekOfYearString);

    if (label.contains(CURRENT_YEAR))
    {
      final String dateString = calcYear(calendar);
      label = label.replace(CURRENT_YEAR, dateString);
    }

    if (label.contains(CURRENT_DATE))
    {
      // Unlike the fixed pattern of replaceDateToken, this uses the user's own date formatter.
      final DateFormatter formatter = user.getDateFormatter();
      final String dateString = formatter.format(date);
      label = label.replace(CURRENT_DATE, dateString);
    }

    return label;
  }

  private String calcYear(final Calendar calendar)
  {
    // Steps back from the end-of-week date to the first day of that week.
    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
    final Date weekStart = calendar.getTime();

    calendar.setTime(weekStart);
    int year = calendar.get(Calendar.YEAR);

    final int month = calendar.get(Calendar.MONTH);
    // A week starting on December 29, 30 or 31 has at least four of its seven days in January, so
    // it is counted toward the next year.
    if (month == Calendar.DECEMBER)
    {
      final int day = calendar.get(Calendar.DAY_OF_MONTH);
      if (day >= 29)
      {
        year++;
      }
    }

    return String.valueOf(year);
  }
}
