/* Stand-in for Confluence's Settings (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup.settings;

public class Settings
{}
