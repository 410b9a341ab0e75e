/*
 * Reads feature switches and their group and macro lists from the global plugin settings, running
 * each read inside a transaction from the TransactionTemplate. Values are stored as strings. A
 * blank or missing entry falls back to the default that Features supplies for that key. Otherwise
 * booleans are parsed with Boolean.parseBoolean and strings are returned as stored. fetchFeatures
 * fills a whole Features bean in one transaction, while isFeatureActivated and getFeature each
 * read a single key in their own transaction.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.apache.commons.lang3.StringUtils;

/**
 * Service to get and fetch feature plugin settings.
 *
 */
public class FeaturesService
{
  // ********************************* Fields *********************************

  private final PluginSettingsFactory pluginSettingsFactory;
  private final TransactionTemplate transactionTemplate;

  // ****************************** Initializer *******************************

  public FeaturesService(final PluginSettingsFactory pluginSettingsFactory,
      final TransactionTemplate transactionTemplate)
  {
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.transactionTemplate = transactionTemplate;
  }

  // ********************************* Methods ********************************

  public Features fetchFeatures()
  {
    // All keys are read in a single transaction callback, so the global settings object is created
    // once and every value in the returned bean comes from the same read pass.
    final Features features = transactionTemplate
        .execute(new TransactionCallback<Features>()
        {
          @Override
          public Features doInTransaction()
          {
            // Global settings are not scoped to a space, so these values apply to the whole
            // installation.
            final PluginSettings pluginSettings = pluginSettingsFactory
                .createGlobalSettings();
            final Features features = new Features();
            features.setUseAutocomplete(readAsBoolean(pluginSettings,
                "use-autocomplete"));
            features.setUseAutocompleteMacroParameterPanel(readAsBoolean(
                pluginSettings, "use-autocomplete-macro-parameter-panel"));
            features.setForceAdHocTaxonomies(readAsBoolean(pluginSettings,
                "force-ad-hoc-taxonomies"));
            features.setUseSectionExpander(readAsBoolean(pluginSettings,
                "use-section-expander"));
            features.setSectionExpanderGroups(readAsString(pluginSettings,
                "section-expander-groups"));
            features.setSectionExpanderMacros(readAsString(pluginSettings,
                "section-expander-macros"));
            features.setUseSectionNavigation(readAsBoolean(pluginSettings,
                "use-section-navigation"));
            features.setSectionNavigationGroups(readAsString(pluginSettings,
                "section-navigation-groups"));
            features.setUseEditorDynamicContent(readAsBoolean(pluginSettings,
                "use-editor-dynamic-content"));
            features.setEditorDynamicContentGroups(readAsString(pluginSettings,
                "editor-dynamic-content-groups"));
            features.setEditorDynamicContentMacros(readAsString(pluginSettings,
                "editor-dynamic-content-macros"));
            features.setEditorDynamicContentShowMacro(readAsBoolean(
                pluginSettings, "editor-dynamic-content-show-macro"));
            features.setEditorDynamicContentShowContent(readAsBoolean(
                pluginSettings, "editor-dynamic-content-show-content"));
            features.setUseSectionCollapse(readAsBoolean(pluginSettings,
                "use-section-collapse"));
            features.setSectionCollapseGroups(readAsString(pluginSettings,
                "section-collapse-groups"));
            features.setUseVerboseClientLogging(readAsBoolean(pluginSettings,
                "use-verbose-client-logging"));
            features.setVerboseClientLoggingGroups(readAsString(pluginSettings,
                "verbose-client-logging-groups"));
            features.setClientLoggingModules(readAsString(pluginSettings,
                "verbose-client-logging-modules"));
            return features;
          }
        });
    return features;
  }

  /**
   * Reads one key as a boolean in its own transaction; featureName serves both as the settings key
   * and as the key for the default lookup in Features.
   */
  public boolean isFeatureActivated(final String featureName)
  {
    final Boolean activated = transactionTemplate
        .execute(new TransactionCallback<Boolean>()
        {
          @Override
          public Boolean doInTransaction()
          {
            final PluginSettings pluginSettings = pluginSettingsFactory
                .createGlobalSettings();
            return readAsBoolean(pluginSettings, featureName);
          }
        });
    // The callback boxes the primitive result of readAsBoolean, and it is unboxed again here.
    return activated.booleanValue();
  }

  /**
   * Works like isFeatureActivated but returns the string, or the Features default when the stored
   * value is blank.
   */
  public String getFeature(final String featureName)
  {
    final String value = transactionTemplate
        .execute(new TransactionCallback<String>()
        {
          @Override
          public String doInTransaction()
          {
            final PluginSettings pluginSettings = pluginSettingsFactory
                .createGlobalSettings();
            return readAsString(pluginSettings, featureName);
          }
        });
    return value;
  }

  private boolean readAsBoolean(final PluginSettings pluginSettings,
      final String featureName)
  {
    // The cast assumes the stored value is a String, and any other stored type throws
    // ClassCastException; a missing key gives null and so leads to the default.
    final String stringValue = (String) pluginSettings.get(featureName);
    // Null, empty and whitespace-only values use the default; otherwise parseBoolean is true only
    // for "true" ignoring case, so "TRUE" gives true while "yes" or "1" give false.
    return (StringUtils.isBlank(stringValue))
        ? Features.isActivated(featureName)
        : Boolean.parseBoolean(stringValue);
  }

  /**
   * Uses the same lookup as readAsBoolean, but returns the stored text untrimmed whenever it has
   * any non-whitespace character.
   */
  private String readAsString(final PluginSettings pluginSettings,
      final String featureName)
  {
    final String stringValue = (String) pluginSettings.get(featureName);
    if (StringUtils.isBlank(stringValue))
    {
      return Features.getDefaultAsString(featureName);
    }

    return stringValue;
  }

}
