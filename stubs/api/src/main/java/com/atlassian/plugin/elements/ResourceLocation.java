/* Stand-in for the plugin framework's ResourceLocation (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.elements;

public class ResourceLocation
{}
