/* Stand-in for Confluence's SpaceLogo (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

/**
 * A logo and the path to download it.
 */
public class SpaceLogo
{
  // ********************************* Fields *********************************

  private final String downloadPath;

  // ****************************** Initializers ******************************

  public SpaceLogo(final String downloadPath)
  {
    this.downloadPath = downloadPath;
  }

  // ********************************* Methods ********************************

  public String getDownloadPath()
  {
    return downloadPath;
  }
}
