/* Stand-in for the plugin framework's ModuleDescriptor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin;

public class ModuleDescriptor<T>
{}
