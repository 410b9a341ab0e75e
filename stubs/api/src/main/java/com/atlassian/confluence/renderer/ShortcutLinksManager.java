/* Stand-in for Confluence's ShortcutLinksManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the shortcut links of the site by key.
 */
public class ShortcutLinksManager
{
  // ********************************* Fields *********************************

  private final Map<String, ShortcutLinkConfig> shortcutLinks = new HashMap<>();

  // ********************************* Methods ********************************

  /**
   * Returns the shortcut link of the key, or {@code null}.
   */
  public synchronized ShortcutLinkConfig getShortcutLinkConfig(final String key)
  {
    // Always null here; the host returns the site's configured shortcut links.
    return shortcutLinks.get(key);
  }
}
