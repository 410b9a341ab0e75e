/* Stand-in for Confluence's DefaultDeleteContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

/**
 * How content is deleted; the stand-in knows only the default way.
 */
public final class DefaultDeleteContext
{
  // ******************************** Constants *******************************

  public static final DefaultDeleteContext DEFAULT = new DefaultDeleteContext();

  // ****************************** Initializers ******************************

  private DefaultDeleteContext()
  {
  }
}
