/* Stand-in for the Atlassian plugin framework's ModuleCompleteKey (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

/**
 * The complete key of a plugin module: <code>pluginKey:moduleKey</code>.
 */
public final class ModuleCompleteKey
{
  // ********************************* Fields *********************************

  private final String pluginKey;
  private final String moduleKey;

  // ****************************** Initialization ****************************

  /**
   * @param completeKey the key in the form <code>pluginKey:moduleKey</code>.
   * @throws IllegalArgumentException if the key has no plugin or no module part.
   */
  public ModuleCompleteKey(final String completeKey)
  {
    final int index = completeKey != null ? completeKey.indexOf(':') : -1;
    if (index < 1 || index == completeKey.length() - 1)
    {
      throw new IllegalArgumentException("Invalid module complete key: " + completeKey);
    }
    this.pluginKey = completeKey.substring(0, index);
    this.moduleKey = completeKey.substring(index + 1);
  }

  public ModuleCompleteKey(final String pluginKey, final String moduleKey)
  {
    this.pluginKey = pluginKey;
    this.moduleKey = moduleKey;
  }

  // ********************************* Methods ********************************

  public String getPluginKey()
  {
    return pluginKey;
  }

  public String getModuleKey()
  {
    return moduleKey;
  }

  public String getCompleteKey()
  {
    return pluginKey + ':' + moduleKey;
  }

  @Override
  public boolean equals(final Object object)
  {
    return object instanceof ModuleCompleteKey
        && getCompleteKey().equals(((ModuleCompleteKey) object).getCompleteKey());
  }

  @Override
  public int hashCode()
  {
    return getCompleteKey().hashCode();
  }

  @Override
  public String toString()
  {
    return getCompleteKey();
  }
}
