/* Stand-in for Confluence's ModuleCompleteKeyUtils (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.impl;

import com.atlassian.plugin.ModuleCompleteKey;

/**
 * Helpers for module keys.
 */
public final class ModuleCompleteKeyUtils
{
  private ModuleCompleteKeyUtils()
  {
  }

  /**
   * @param pluginKey the key of the plugin a relative key belongs to.
   * @param key a complete key (<code>plugin:module</code>) or a module key relative to the plugin.
   * @return the complete key.
   */
  public static ModuleCompleteKey getModuleCompleteKeyFromRelative(final String pluginKey,
      final String key)
  {
    return key.indexOf(':') != -1 ? new ModuleCompleteKey(key)
        : new ModuleCompleteKey(pluginKey, key);
  }
}
