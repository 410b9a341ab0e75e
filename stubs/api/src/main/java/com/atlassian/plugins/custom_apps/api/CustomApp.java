/* Stand-in for the plugin framework's CustomApp (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.custom_apps.api;

/**
 * An application the host links to, with its name and URL.
 */
public class CustomApp
{
  private final String displayName;

  private final String url;

  public CustomApp(final String displayName, final String url)
  {
    this.displayName = displayName;
    this.url = url;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getUrl()
  {
    return url;
  }
}
