/* Stand-in for Confluence's LocaleManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

/**
 * Answers the locale of the site and of users. Users of the stand-in host set
 * no own locale, so theirs is the site's.
 */
public class LocaleManager
{
  // ********************************* Fields *********************************

  private final Locale siteDefaultLocale;

  // ****************************** Initializers ******************************

  public LocaleManager(final Locale siteDefaultLocale)
  {
    this.siteDefaultLocale = siteDefaultLocale;
  }

  // ********************************* Methods ********************************

  public Locale getSiteDefaultLocale()
  {
    return siteDefaultLocale;
  }

  /**
   * Returns the locale of the user, or of the anonymous user if {@code null}.
   */
  public Locale getLocale(final User user)
  {
    // Ignores the user; Confluence honours each user's own locale setting.
    return siteDefaultLocale;
  }
}
