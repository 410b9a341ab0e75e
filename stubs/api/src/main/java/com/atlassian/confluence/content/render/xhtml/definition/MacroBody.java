/* Stand-in for Confluence's MacroBody (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.definition;

public class MacroBody
{}
