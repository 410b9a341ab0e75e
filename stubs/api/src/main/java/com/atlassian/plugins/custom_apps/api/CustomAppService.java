/* Stand-in for the plugin framework's CustomAppService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.custom_apps.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the applications the host lists (none by default).
 */
public class CustomAppService
{
  private final List<CustomApp> customApps;

  public CustomAppService(final List<CustomApp> customApps)
  {
    this.customApps = Collections.unmodifiableList(new ArrayList<>(customApps));
  }

  public List<CustomApp> getCustomApps()
  {
    return customApps;
  }
}
