/* Stand-in for Confluence's AccessModeService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.accessmode;

/**
 * Tells whether the site is in read-only mode, a setting of the
 * administrator.
 */
public class AccessModeService
{
  // ********************************* Fields *********************************

  private volatile boolean readOnlyAccessModeEnabled;

  // ********************************* Methods ********************************

  public boolean isReadOnlyAccessModeEnabled()
  {
    return readOnlyAccessModeEnabled;
  }

  public void setReadOnlyAccessModeEnabled(final boolean readOnlyAccessModeEnabled)
  {
    this.readOnlyAccessModeEnabled = readOnlyAccessModeEnabled;
  }
}
