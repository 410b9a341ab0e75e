/* Stand-in for Confluence's BootstrapManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup;

/**
 * Knows how the host is deployed: the context path of the web application.
 */
public class BootstrapManager
{
  // ********************************* Fields *********************************

  private final String webAppContextPath;

  // ****************************** Initializers ******************************

  /**
   * @param webAppContextPath the context path, empty for the root.
   */
  public BootstrapManager(final String webAppContextPath)
  {
    this.webAppContextPath = webAppContextPath;
  }

  // ********************************* Methods ********************************

  public String getWebAppContextPath()
  {
    return webAppContextPath;
  }
}
