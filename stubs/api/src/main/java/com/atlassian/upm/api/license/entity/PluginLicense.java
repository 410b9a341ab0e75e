/* Stand-in for UPM's PluginLicense (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * A license of one plugin, with the error that makes it invalid, if any.
 */
public class PluginLicense
{
  private final String pluginName;

  private final String edition;

  private final String licenseVersion;

  private final LicenseError error;

  public PluginLicense(final String pluginName, final String edition,
      final String licenseVersion, final LicenseError error)
  {
    this.pluginName = pluginName;
    this.edition = edition;
    this.licenseVersion = licenseVersion;
    this.error = error;
  }

  public String getPluginName()
  {
    return pluginName;
  }

  public String getEdition()
  {
    return edition;
  }

  public String getLicenseVersion()
  {
    return licenseVersion;
  }

  public Option<LicenseError> getError()
  {
    return Option.option(error);
  }
}
