/* Stand-in for Confluence's XhtmlException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

/**
 * Signals that storage format could not be read or converted.
 */
public class XhtmlException extends Exception
{
  private static final long serialVersionUID = 1L;

  public XhtmlException(final String message)
  {
    super(message);
  }

  public XhtmlException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
