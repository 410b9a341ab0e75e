package de.cytetix.projectdoc.atlassian.confluence.tools.platform.validate;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Validates if plug-ins and add-ons the install of projectdoc depends on are
 * installed and in the required versions.
 */
public class ProjectdocPlatformValidator
{
  // ********************************* Fields *********************************

  private final PluginAccessor pluginManager;

  // ***************************** Initialization *****************************

  public ProjectdocPlatformValidator(final PluginAccessor pluginManager)
  {
    this.pluginManager = pluginManager;
  }

  // ********************************* Methods ********************************

  /**
   * Uses the request to generate an identifying predicate against the installed
   * plug-ins to generate a report for problems of the Confluence platform.
   *
   * @param request
   *          the request that provides the description of add-ons the
   *          projectdoc Toolbox depends on.
   *
   * @return the report on problems in the projectdoc Toolbox.
   */
  public PlatformAddonDepencencyValidationReport validate(
      final PlatformAddonDependencyValidationRequest request)
  {
    // Invalid-only mode means the returned report lists only plug-ins that require an update.
    final PlatformAddonDepencencyValidationReport report = PlatformAddonDepencencyValidationReport
        .createInvalidOnly(request);

    final Predicate<Plugin> pluginPredicate = request.createPluginPredicate();
    // Only enabled plug-ins whose key is in the request are fetched, so NOT_RELEVANT reports never
    // arise on this path. A required add-on that is not installed produces no report at all.
    final Collection<Plugin> plugins = pluginManager.getPlugins(pluginPredicate);
    for (final Plugin plugin : plugins)
    {
      final PluginAddonDependencyValidationReport pluginValidationReport = request
          .validate(plugin);
      report.processReport(pluginValidationReport);
    }

    return report;
  }

  /**
   * Delegates to the request; the validator's plug-in accessor is not consulted, so installation
   * state is not considered.
   */
  public boolean isAddonPartOfRequest(
      final PlatformAddonDependencyValidationRequest request,
      final String pluginKey)
  {
    return request.contains(pluginKey);
  }
}
