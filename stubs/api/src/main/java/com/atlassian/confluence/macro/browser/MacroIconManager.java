/* Stand-in for Confluence's MacroIconManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;

import java.io.InputStream;

/**
 * Opens the icons of macros. The host's macros are registered without icons.
 */
public class MacroIconManager
{
  /**
   * @return the icon of the macro, {@code null} as no macro has an icon.
   */
  public InputStream getIconStream(final MacroMetadata macroMetadata)
  {
    return null;
  }
}
