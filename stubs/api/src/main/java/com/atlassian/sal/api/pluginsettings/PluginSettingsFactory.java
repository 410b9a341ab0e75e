/* Stand-in for SAL's PluginSettingsFactory (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory
{}
