/* Stand-in for the plugin framework's Link (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.rest.common;

/**
 * A link to a resource that a request created or updated. The project only carries collections
 * of links; it reads nothing from them.
 */
public class Link
{}
