/* Stand-in for the plugin framework's QueryParams (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource;

public class QueryParams
{}
