/* Stand-in for Confluence's AuthenticatedUserThreadLocal (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.user;

/**
 * Holds the user signed in on the current thread; {@code null} is the
 * anonymous user.
 */
public final class AuthenticatedUserThreadLocal
{
  // ********************************* Fields *********************************

  private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

  // ****************************** Initializers ******************************

  private AuthenticatedUserThreadLocal()
  {
  }

  // ********************************* Methods ********************************

  public static ConfluenceUser get()
  {
    return USER.get();
  }

  public static void set(final ConfluenceUser user)
  {
    USER.set(user);
  }
}
