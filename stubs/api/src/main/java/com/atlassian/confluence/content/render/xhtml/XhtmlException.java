/* Stand-in for Confluence's XhtmlException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception
{
  private static final long serialVersionUID = 1L;
}
