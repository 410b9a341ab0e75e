/* Stand-in for Confluence's MacroIconManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.browser;

public class MacroIconManager
{}
