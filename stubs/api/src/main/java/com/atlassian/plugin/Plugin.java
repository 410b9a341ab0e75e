/* Stand-in for the Atlassian plugin framework's Plugin (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * A part the host loaded: key, name, version, class loader and module descriptors. A plugin is
 * enabled when loaded.
 */
public class Plugin
{
  // ********************************* Fields *********************************

  private final String key;
  private final String name;
  private final PluginInformation pluginInformation;
  private final ClassLoader classLoader;
  private final List<ModuleDescriptor<?>> moduleDescriptors;
  private volatile PluginState pluginState = PluginState.ENABLED;

  // ****************************** Initialization ****************************

  public Plugin(final String key, final String name, final String version,
      final ClassLoader classLoader, final List<ModuleDescriptor<?>> moduleDescriptors)
  {
    this.key = key;
    this.name = name;
    this.pluginInformation = new PluginInformation(version);
    this.classLoader = classLoader;
    this.moduleDescriptors = new ArrayList<>(moduleDescriptors);
  }

  // ********************************* Methods ********************************

  public String getKey()
  {
    return key;
  }

  public String getName()
  {
    return name;
  }

  public PluginInformation getPluginInformation()
  {
    return pluginInformation;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public PluginState getPluginState()
  {
    return pluginState;
  }

  public void setPluginState(final PluginState pluginState)
  {
    this.pluginState = pluginState;
  }

  /**
   * @return the descriptors of the plugin whose module class is the given class or a subclass.
   */
  @SuppressWarnings("unchecked")
  public <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(final Class<M> moduleClass)
  {
    final List<ModuleDescriptor<M>> result = new ArrayList<>();
    for (final ModuleDescriptor<?> descriptor : moduleDescriptors)
    {
      if (moduleClass.isAssignableFrom(descriptor.getModuleClass()))
      {
        result.add((ModuleDescriptor<M>) descriptor);
      }
    }
    return result;
  }
}
