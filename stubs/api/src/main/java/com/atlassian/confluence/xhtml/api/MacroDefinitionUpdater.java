/* Stand-in for Confluence's MacroDefinitionUpdater (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

public class MacroDefinitionUpdater extends Exception
{
  private static final long serialVersionUID = 1L;
}
