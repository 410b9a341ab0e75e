/* Stand-in for the Atlassian platform's EntityException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.user;

/**
 * Thrown when users or groups cannot be read.
 */
public class EntityException extends Exception
{
  // ******************************** Constants *******************************

  private static final long serialVersionUID = 1L;
}
