/*
 * Fixes the time and user for one evaluation, so every function call run with the same instance
 * sees identical values. The factory methods fill in what is not given: the clock's current time
 * from ZonedDateTime.now(), and, in the no-argument variant only, the user from
 * MacroUtils.getAuthenticatedUser. The date-only variant leaves the user null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

public class ImmutableCallContext implements CallContext
{
  private final ZonedDateTime currentDate;

  /**
   * Null when no user was supplied, so callers of getCurrentUser must be ready for null.
   */
  @Nullable
  private final ConfluenceUser currentUser;

  // --- construction --------------------------------------------------------

  private ImmutableCallContext(final ZonedDateTime currentDate,
      @Nullable final ConfluenceUser currentUser)
  {
    this.currentDate = currentDate;
    this.currentUser = currentUser;
  }

  public static ImmutableCallContext create()
  {
    return new ImmutableCallContext(ZonedDateTime.now(),
        MacroUtils.getAuthenticatedUser());
  }

  public static ImmutableCallContext create(final ConfluenceUser currentUser)
  {
    return new ImmutableCallContext(ZonedDateTime.now(), currentUser);
  }

  /**
   * SingleUserFunctionCall renders a context built here as anonymous, because the user is null.
   */
  public static ImmutableCallContext create(final ZonedDateTime currentDate)
  {
    return new ImmutableCallContext(currentDate, null);
  }

  public static ImmutableCallContext create(final ZonedDateTime currentDate,
      final ConfluenceUser currentUser)
  {
    return new ImmutableCallContext(currentDate, currentUser);
  }

  // --- time ----------------------------------------------------------------

  @Override
  public ZonedDateTime getCurrentTime()
  {
    return currentDate;
  }

  // --- user ----------------------------------------------------------------

  @Override
  public ConfluenceUser getCurrentUser()
  {
    return currentUser;
  }
}
