/* Stand-in for the plugin framework's TransformerParameters (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

public class TransformerParameters
{}
