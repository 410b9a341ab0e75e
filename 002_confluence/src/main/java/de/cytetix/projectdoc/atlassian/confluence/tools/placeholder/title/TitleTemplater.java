/*
 * Expands curly-bracket placeholders in a content title into text appended to the given buffer,
 * while angle and square placeholders add nothing. A curly name longer than five characters is
 * expanded by its prefix: "date:" formats one instant fixed at construction with the user's date
 * format, and "user:" looks up a property of the currently authenticated user. Shorter names are
 * appended as they are.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.title;

import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.AbstractTemplateHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.Appender;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.DateFormat;
import java.util.Date;

/**
 * Scans content title for placeholders.
 */
public class TitleTemplater extends AbstractTemplateHandler
{
  // ********************************* Fields *********************************

  /**
   * The user for which the placeholders are replaced.
   */
  private final ProjectdocUser user;

  /**
   * Instant that every date placeholder formats, so all dates expanded by one templater show the
   * same moment.
   */
  private final Date now;

  // ****************************** Initializer ******************************

  public TitleTemplater(final ProjectdocUser user)
  {
    this(user, new Date());
  }

  public TitleTemplater(final ProjectdocUser user, final Date now)
  {
    this.user = user;
    // Copies the given date, so later changes to the caller's object do not move this instant; a
    // null date fails here with a NullPointerException.
    this.now = new Date(now.getTime());
  }

  // ********************************* Methods ********************************

  @Override
  protected void handleAngleBracketPlaceholder(final WhereConstraint buffer,
      final Id id, final Id value)
  {
    // EMPTY
  }

  @Override
  protected void handleCurlyBracketPlaceholder(final WhereConstraint buffer,
      final Id id)
  {
    final String name = id.getIdentifier();
    // Only names longer than the five prefix characters can carry a pattern; for example "{title}"
    // has five characters and is appended literally as "title".
    if (name.length() > 5)
    {
      if (name.startsWith("date:"))
      {
        appendDate(buffer, id);
      }
      else if (name.startsWith("user:"))
      {
        appendUser(buffer, id);
      }
    }
    else
    {
      buffer.append(name);
    }
  }

  @Override
  protected void handleSquareBracketPlaceholder(final WhereConstraint where,
      final Id propId)
  {
    // EMPTY
  }

  private void appendUser(final Appender<?> buffer, final Id id)
  {
    // Drops the "user:" prefix, so "user:fullname" selects "fullname"; an unknown key such as
    // "user:phone" appends "phone" itself.
    final String pattern = id.getIdentifier().substring(5);

    final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
    String replacement;
    if (pattern.equals("name"))
    {
      replacement = user.getName();
    }
    else if (pattern.equals("fullname"))
    {
      replacement = user.getFullName();
    }
    else if (pattern.equals("email"))
    {
      replacement = user.getEmail();
    }
    else
    {
      replacement = pattern;
    }

    buffer.append(replacement);
  }

  private void appendDate(final Appender<?> buffer, final Id id)
  {
    // Drops the "date:" prefix and hands the rest, e.g. "yyyy-MM-dd" from "date:yyyy-MM-dd", to
    // the user's date format lookup.
    final String pattern = id.getIdentifier().substring(5);

    final DateFormat format = user.getDateFormat(pattern);
    final String nowDateString = format.format(now);
    buffer.append(nowDateString);
  }

  @Override
  protected boolean parsesForRendering()
  {
    return true;
  }
}
