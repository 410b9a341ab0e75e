package de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate;

import com.atlassian.plugin.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A description of dependencies the Confluence Platform on which projectdoc
 * runs has to adhere.
 */
public final class PlatformAddonDependencyValidationRequest
{
  // ********************************* Fields *********************************

  private final Map<String, AddonDescriptor> addonDescriptors;

  // ***************************** Initialization *****************************

  private PlatformAddonDependencyValidationRequest(
      final Map<String, AddonDescriptor> addonDescriptors)
  {
    this.addonDescriptors = addonDescriptors;
  }

  // --------------------------------- Factory --------------------------------

  /**
   * Creates a description of dependencies to be met by the Confluence Platform.
   *
   * @param descriptors
   *          the descriptors to build the compatibility predicates from.
   *
   * @return the interface to the build compatibility predicates.
   */
  public static PlatformAddonDependencyValidationRequest create(
      final AddonDescriptor... descriptors)
  {
    final Map<String, AddonDescriptor> addonDescriptors = createAddonDescriptorMap(
        descriptors);
    return new PlatformAddonDependencyValidationRequest(addonDescriptors);
  }

  private static Map<String, AddonDescriptor> createAddonDescriptorMap(
      final AddonDescriptor[] descriptors)
  {
    // A LinkedHashMap keeps the argument order for toString and predicate iteration; a later
    // descriptor with a duplicate key replaces the earlier one but keeps its original position.
    final Map<String, AddonDescriptor> addonDescriptors = new LinkedHashMap<>();
    for (final AddonDescriptor descriptor : descriptors)
    {
      addonDescriptors.put(descriptor.getKey(), descriptor);
    }
    return addonDescriptors;
  }

  // ********************************* Methods ********************************

  /**
   * Retrieves the predicate to test if a plug-in is described by any of the add
   * ons.
   *
   * @return the predicate that tests if the a plug-in is contained in this
   *         description.
   */
  public Predicate<Plugin> createPluginPredicate()
  {
    // Matches a plug-in if any descriptor identifies it, which requires the plug-in to be enabled
    // and share the key; with no descriptors it matches nothing.
    return plugin ->
    {
      for (final AddonDescriptor addonDescriptor : addonDescriptors.values())
      {
        if (addonDescriptor.getIdentifyPluginPredicate().test(plugin))
        {
          return true;
        }
      }

      return false;
    };
  }

  /**
   * Checks if an add-on is described by this compatibility request.
   *
   * @param pluginKey
   *          the key of the plug-in to test compatibly for.
   *
   * @return <code>true</code> if an add-on with the given id is depended upon
   *         by projectdoc.
   */
  public boolean contains(final String pluginKey)
  {
    // Lookup is by exact key; no enabled-state or version check is done here.
    return null != addonDescriptors.get(pluginKey);
  }

  /**
   * Validates a plug-in provided at runtime. If the given plug-in matched a
   * compatibility request, its version number is checked for compatibility and
   * an appropriate report is provided, otherwise a report telling that the
   * plug-in is not relevant.
   *
   * @param plugin
   *          the plug-in to validate.
   *
   * @return the report for the plug-in validation: may indicate irrelevance for
   *         projectdoc at all, that an update of the plug-in is required from
   *         the existing version, or that no update is required.
   */
  public PluginAddonDependencyValidationReport validate(final Plugin plugin)
  {
    // Lookup is by key only, so a disabled plug-in passed in directly is still version-checked
    // here; the enabled filter applies only through createPluginPredicate.
    final AddonDescriptor addonDescriptor = addonDescriptors.get(plugin.getKey());

    if (addonDescriptor != null)
    {
      if (!addonDescriptor.getAcceptPluginPredicate().test(plugin))
      {
        return PluginAddonDependencyValidationReport.updateRequired(
            addonDescriptor, plugin);
      }
      else
      {
        return PluginAddonDependencyValidationReport.noUpdateRequired(
            addonDescriptor, plugin);
      }
    }
    else
    {
      // Plug-ins without a descriptor get a report without descriptor, which counts as valid.
      return PluginAddonDependencyValidationReport.notRelevant(plugin);
    }
  }

  // ******************************* Overrides ********************************

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(512);

    for (final AddonDescriptor descriptor : addonDescriptors.values())
    {
      buffer.append("  ").append(descriptor).append('\n');
    }

    return buffer.toString();
  }
}
