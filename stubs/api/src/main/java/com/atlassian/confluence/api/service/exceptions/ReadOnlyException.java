/* Stand-in for Confluence's ReadOnlyException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.exceptions;

public class ReadOnlyException extends Exception
{
  private static final long serialVersionUID = 1L;
}
