/* Stand-in for the plugin framework's OsgiServices (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.osgi.javaconfig;

public class OsgiServices
{}
