/*
 * Supplies the current time and the current Confluence user that function calls read when they
 * execute; ImmutableCallContext implements it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

import com.atlassian.confluence.user.ConfluenceUser;

import java.time.ZonedDateTime;

public interface CallContext
{
  // --- time ----------------------------------------------------------------

  ZonedDateTime getCurrentTime();

  // --- user ----------------------------------------------------------------

  ConfluenceUser getCurrentUser();
}
