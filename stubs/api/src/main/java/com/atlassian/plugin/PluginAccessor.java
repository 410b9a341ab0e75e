/* Stand-in for the Atlassian plugin framework's PluginAccessor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Answers from the plugins (parts) the host loaded and registered here.
 */
public class PluginAccessor
{
  // ********************************* Fields *********************************

  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

  // ********************************* Host ***********************************

  public void addPlugin(final Plugin plugin)
  {
    plugins.put(plugin.getKey(), plugin);
  }

  // ********************************* Methods ********************************

  public Plugin getPlugin(final String key)
  {
    return plugins.get(key);
  }

  public Plugin getEnabledPlugin(final String key)
  {
    final Plugin plugin = plugins.get(key);
    return plugin != null && plugin.getPluginState() == PluginState.ENABLED ? plugin : null;
  }

  public Collection<Plugin> getPlugins(final Predicate<Plugin> predicate)
  {
    return plugins.values().stream().filter(predicate).collect(Collectors.toList());
  }

  /**
   * @return the module descriptors of the given class over all enabled plugins.
   */
  public <D> List<D> getEnabledModuleDescriptorsByClass(final Class<D> descriptorClass)
  {
    final List<D> result = new ArrayList<>();
    for (final Plugin plugin : plugins.values())
    {
      // Only the plugin's state is checked here. The real accessor also leaves out disabled
      // modules of an enabled plugin.
      if (plugin.getPluginState() == PluginState.ENABLED)
      {
        for (final ModuleDescriptor<?> descriptor : plugin
            .getModuleDescriptorsByModuleClass(Object.class))
        {
          if (descriptorClass.isInstance(descriptor))
          {
            result.add(descriptorClass.cast(descriptor));
          }
        }
      }
    }
    return result;
  }
}
