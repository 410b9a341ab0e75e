/* Stand-in for Confluence's Permission (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

import java.util.Locale;

/**
 * What a user may do with content or a space.
 */
public enum Permission
{
  VIEW, EDIT, ADMINISTER;

  /**
   * Returns the permission of the name, in any case.
   *
   * @throws IllegalArgumentException if there is none of the name.
   */
  public static Permission forName(final String name)
  {
    return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
  }
}
