/* Stand-in for Confluence's WebInterfaceContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugin.descriptor.web;

public class WebInterfaceContext
{}
