/* Stand-in for Confluence's MacroMetadata (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.browser.beans;

/**
 * What the macro browser knows of a macro: its name.
 */
public class MacroMetadata
{
  private final String macroName;

  public MacroMetadata(final String macroName)
  {
    this.macroName = macroName;
  }

  public String getMacroName()
  {
    return macroName;
  }
}
