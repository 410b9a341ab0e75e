/* Stand-in for Confluence's MacroMetadataManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

/**
 * Answers the metadata of the macros registered with the host's {@link XhtmlContent}.
 */
public class MacroMetadataManager
{
  private final XhtmlContent xhtmlContent;

  public MacroMetadataManager(final XhtmlContent xhtmlContent)
  {
    this.xhtmlContent = xhtmlContent;
  }

  /**
   * @return the metadata of the registered macro, {@code null} for a name without macro.
   */
  public MacroMetadata getMacroMetadataByName(final String macroName)
  {
    return xhtmlContent.getMacro(macroName) != null ? new MacroMetadata(macroName) : null;
  }
}
