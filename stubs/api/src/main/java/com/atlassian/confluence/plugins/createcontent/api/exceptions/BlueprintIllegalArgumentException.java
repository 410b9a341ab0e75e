/* Stand-in for Confluence's BlueprintIllegalArgumentException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.exceptions;

import java.util.Arrays;

/**
 * Thrown when a blueprint page cannot be created from the given arguments.
 */
public class BlueprintIllegalArgumentException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final ResourceErrorType errorType;

  /**
   * @param errorData the values the error is about, e.g. the space key; appended to the message.
   */
  public BlueprintIllegalArgumentException(final String message,
      final ResourceErrorType errorType, final Object... errorData)
  {
    super(errorData.length > 0 ? message + ' ' + Arrays.toString(errorData) : message);
    this.errorType = errorType;
  }

  public ResourceErrorType getErrorType()
  {
    return errorType;
  }
}
