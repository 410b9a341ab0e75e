/* Stand-in for Confluence's MacroDefinition (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

public class MacroDefinition extends Exception
{
  private static final long serialVersionUID = 1L;
}
