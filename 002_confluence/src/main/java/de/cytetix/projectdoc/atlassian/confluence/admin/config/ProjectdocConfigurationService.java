/*
 * Answers global configuration questions by reading the plugin's global settings afresh on each
 * call, without holding any value in fields, so a changed setting applies to the next call.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.config;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.AdminResource;

/**
 * Provides access to global configuration data.
 */
public class ProjectdocConfigurationService {
  private final PluginSettingsFactory pluginSettingsFactory;

  public ProjectdocConfigurationService(
      final PluginSettingsFactory pluginSettingsFactory) {
    this.pluginSettingsFactory = pluginSettingsFactory;
  }

  public boolean isAsyncMode() {
    final PluginSettings settings = pluginSettingsFactory
        .createGlobalSettings();
    final String persistenceMode = AdminResource.getAsString(settings,
        "de.cytetix.projectdoc.persistence-mode", null);
    // Async only when the stored mode is exactly "async"; a missing setting falls back to null and
    // yields false.
    return "async".equals(persistenceMode);
  }

  public boolean isNameRefsModuleActivated() {
    final PluginSettings settings = pluginSettingsFactory
        .createGlobalSettings();
    final String deactivateNameRefs = AdminResource.getAsString(settings,
        "de.cytetix.projectdoc.deactivate-name-refs", "false");
    // The module stays active unless the flag is exactly "true"; a missing flag defaults to
    // "false" and so keeps it active.
    return !"true".equals(deactivateNameRefs);
  }

  public QueryConfiguration getQueryConfiguration() {
    return new QueryConfiguration();
  }
}
