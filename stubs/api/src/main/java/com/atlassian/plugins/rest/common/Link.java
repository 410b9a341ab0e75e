/* Stand-in for the plugin framework's Link (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.rest.common;

public class Link
{}
