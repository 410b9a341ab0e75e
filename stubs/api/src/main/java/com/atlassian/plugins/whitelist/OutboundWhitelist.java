/* Stand-in for the plugin framework's OutboundWhitelist (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.whitelist;

public class OutboundWhitelist
{}
