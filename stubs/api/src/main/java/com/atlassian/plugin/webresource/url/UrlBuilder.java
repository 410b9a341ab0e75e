/* Stand-in for the plugin framework's UrlBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.url;

public class UrlBuilder
{}
