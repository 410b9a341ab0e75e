/* Stand-in for Confluence's AccessModeService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.accessmode;

/**
 * Tells whether the site is in read-only mode, a setting of the
 * administrator.
 */
public class AccessModeService
{
  /**
   * @return <code>false</code>: the host never runs in read-only mode.
   */
  public boolean isReadOnlyAccessModeEnabled()
  {
    // Always false in this stub, whereas Confluence returns true while an administrator has put
    // the site into read-only mode.
    return false;
  }
}
