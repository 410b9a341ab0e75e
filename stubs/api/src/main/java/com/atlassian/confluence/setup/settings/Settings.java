/* Stand-in for Confluence's Settings (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup.settings;

/**
 * The global settings of the site.
 */
public class Settings
{
  // ********************************* Fields *********************************

  private final String baseUrl;

  private int pageTimeout;

  // ****************************** Initializers ******************************

  Settings(final String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  Settings(final Settings settings)
  {
    this.baseUrl = settings.baseUrl;
    this.pageTimeout = settings.pageTimeout;
  }

  // ********************************* Methods ********************************

  /**
   * Returns the URL the site is reached at, without trailing slash.
   */
  public String getBaseUrl()
  {
    return baseUrl;
  }

  /**
   * Returns the time in seconds a page may take to render, 0 for no limit.
   */
  public int getPageTimeout()
  {
    return pageTimeout;
  }

  public void setPageTimeout(final int pageTimeout)
  {
    this.pageTimeout = pageTimeout;
  }
}
