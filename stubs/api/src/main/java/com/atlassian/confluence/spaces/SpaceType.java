/* Stand-in for Confluence's SpaceType (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

import java.util.Locale;

/**
 * The type of a space: a global space or the personal space of a user.
 */
public enum SpaceType
{
  GLOBAL, PERSONAL;

  /**
   * Returns the key of the type's name in the i18n bundles,
   * {@code space.type.<type>}.
   */
  public String toI18NKey()
  {
    return "space.type." + this;
  }

  /**
   * Returns the name in lower case.
   */
  @Override
  public String toString()
  {
    return name().toLowerCase(Locale.ENGLISH);
  }
}
