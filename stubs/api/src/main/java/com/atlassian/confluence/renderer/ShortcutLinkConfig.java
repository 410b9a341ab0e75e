/* Stand-in for Confluence's ShortcutLinkConfig (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.renderer;

/**
 * A shortcut link: the URL a shortcut expands to, with {@code %s} for the
 * parameter.
 */
public class ShortcutLinkConfig
{
  // ********************************* Fields *********************************

  private final String expandedValue;

  // ****************************** Initializers ******************************

  public ShortcutLinkConfig(final String expandedValue)
  {
    this.expandedValue = expandedValue;
  }

  // ********************************* Methods ********************************

  public String getExpandedValue()
  {
    return expandedValue;
  }
}
