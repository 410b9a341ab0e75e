/* Stand-in for the plugin framework's ModuleCompleteKey (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

public class ModuleCompleteKey
{}
