/* Stand-in for Confluence's MacroDefinitionMarshallingStrategy (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

/**
 * How macro definitions are read from storage format; the project uses one strategy: each
 * macro, nested ones included, is read with its body as written.
 */
public enum MacroDefinitionMarshallingStrategy
{
  MARSHALL_MACRO
}
