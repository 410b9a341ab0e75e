/* Stand-in for Confluence's XhtmlTimeoutException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

/**
 * Signals that a conversion ran out of time.
 */
public class XhtmlTimeoutException extends XhtmlException
{
  private static final long serialVersionUID = 1L;

  public XhtmlTimeoutException(final String message)
  {
    super(message);
  }
}
