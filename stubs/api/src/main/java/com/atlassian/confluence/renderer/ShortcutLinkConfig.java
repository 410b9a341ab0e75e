/* Stand-in for Confluence's ShortcutLinkConfig (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.renderer;

public class ShortcutLinkConfig
{}
