/* Stand-in for SAL's UserManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Answers for the current user, the stand-in user the host has set on the thread; sign-in is not
 * rebuilt.
 */
public class UserManager
{
  private final Set<UserKey> systemAdmins;

  /**
   * @param systemAdmins the keys of the users who are system administrators (a host setting; the
   *     stand-in user's key by default).
   */
  public UserManager(final Collection<UserKey> systemAdmins)
  {
    this.systemAdmins = new HashSet<>(systemAdmins);
  }

  /**
   * Returns the key of the user of the request, or {@code null} if no user is signed in.
   */
  public UserKey getRemoteUserKey(final HttpServletRequest request)
  {
    // The request argument is ignored; only the user set on this thread counts.
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    return user == null ? null : user.getKey();
  }

  public boolean isSystemAdmin(final UserKey userKey)
  {
    return systemAdmins.contains(userKey);
  }
}
