/* Stand-in for the plugin framework's Status (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.rest.common;

public enum Status
{}
