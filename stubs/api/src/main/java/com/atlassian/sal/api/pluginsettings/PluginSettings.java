/* Stand-in for SAL's PluginSettings (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettings
{}
