/* Stand-in for the plugin framework's CustomAppService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.custom_apps.api;

public class CustomAppService
{}
