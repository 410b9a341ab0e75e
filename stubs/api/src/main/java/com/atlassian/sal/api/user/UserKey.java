/* Stand-in for SAL's UserKey (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.user;

import java.io.Serializable;

/**
 * The key that identifies a user.
 */
public final class UserKey implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String value;

  public UserKey(final String value)
  {
    this.value = value;
  }

  public String getStringValue()
  {
    return value;
  }

  @Override
  public boolean equals(final Object object)
  {
    return object instanceof UserKey && value.equals(((UserKey) object).value);
  }

  @Override
  public int hashCode()
  {
    return value.hashCode();
  }

  @Override
  public String toString()
  {
    return value;
  }
}
