/* Stand-in for Confluence's MacroDefinitionMarshallingStrategy (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

public class MacroDefinitionMarshallingStrategy extends Exception
{
  private static final long serialVersionUID = 1L;
}
