/* Stand-in for Confluence's MacroMigration (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.xhtml;

public interface MacroMigration
{}
