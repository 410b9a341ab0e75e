/* Stand-in for the Atlassian platform's User (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.user;

/**
 * A user of the host: a name to sign in with, a full name and an email
 * address.
 */
public interface User
{
  String getName();

  String getFullName();

  String getEmail();
}
