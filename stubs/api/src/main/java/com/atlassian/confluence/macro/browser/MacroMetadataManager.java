/* Stand-in for Confluence's MacroMetadataManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.browser;

public class MacroMetadataManager
{}
