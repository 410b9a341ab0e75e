/* Stand-in for Confluence's MacroId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public class MacroId
{}
