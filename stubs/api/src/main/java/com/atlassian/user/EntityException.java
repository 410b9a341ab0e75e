/* Stand-in for the Atlassian platform's EntityException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.user;

public class EntityException extends Exception
{
  private static final long serialVersionUID = 1L;
}
