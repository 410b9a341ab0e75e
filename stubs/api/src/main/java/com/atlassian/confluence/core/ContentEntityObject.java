/* Stand-in for Confluence's ContentEntityObject (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

public class ContentEntityObject extends Exception
{
  private static final long serialVersionUID = 1L;
}
