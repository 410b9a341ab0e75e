/* Stand-in for Confluence's BootstrapManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup;

public class BootstrapManager
{}
