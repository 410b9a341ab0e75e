/* Stand-in for UPM's PluginLicenseManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Answers the license of the plugin. The host has no license store: there is
 * no license until a test's own code sets one.
 */
public class PluginLicenseManager
{
  private volatile PluginLicense license;

  public Option<PluginLicense> getLicense()
  {
    return Option.option(license);
  }

  /**
   * Sets the license; only called by tests.
   */
  public void setLicense(final PluginLicense license)
  {
    this.license = license;
  }
}
