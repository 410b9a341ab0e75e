/* Stand-in for Confluence's MacroMetadata (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.browser.beans;

public class MacroMetadata
{}
