/* Stand-in for Confluence's ReadOnlyException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.exceptions;

/**
 * Thrown when a change is rejected because the site is in read-only mode.
 */
public class ReadOnlyException extends RuntimeException
{
  // ******************************** Constants *******************************

  private static final long serialVersionUID = 1L;

  // ****************************** Initializers ******************************

  public ReadOnlyException(final String message)
  {
    super(message);
  }
}
