/* Stand-in for the Atlassian plugin framework's ModuleDescriptor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

/**
 * A module of a plugin, declared in its descriptor.
 *
 * @param <T> the class of the module.
 */
public interface ModuleDescriptor<T>
{
  /**
   * @return the class of the module, by which {@link Plugin#getModuleDescriptorsByModuleClass}
   *         selects descriptors.
   */
  Class<T> getModuleClass();
}
