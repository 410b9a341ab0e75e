/* Stand-in for the plugin framework's DownloadableResource (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.servlet;

public class DownloadableResource
{}
