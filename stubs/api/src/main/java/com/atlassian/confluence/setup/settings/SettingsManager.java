/* Stand-in for Confluence's SettingsManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup.settings;

/**
 * Keeps the global settings. Callers get a copy; a change counts once it is
 * handed back with {@link #updateGlobalSettings(Settings)}.
 */
public class SettingsManager
{
  // ********************************* Fields *********************************

  private Settings globalSettings;

  // ****************************** Initializers ******************************

  /**
   * @param baseUrl the URL the site is reached at, without trailing slash.
   */
  public SettingsManager(final String baseUrl)
  {
    this.globalSettings = new Settings(baseUrl);
  }

  // ********************************* Methods ********************************

  public synchronized Settings getGlobalSettings()
  {
    return new Settings(globalSettings);
  }

  public synchronized void updateGlobalSettings(final Settings settings)
  {
    this.globalSettings = new Settings(settings);
  }
}
