/* Stand-in for Confluence's PageTemplate (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.ModuleCompleteKey;

/**
 * A template for new pages, in storage format: global (without space) or of a
 * space, possibly provided by a plugin module.
 */
public class PageTemplate
{
  // ********************************* Fields *********************************

  private final String name;

  private final String content;

  private final ModuleCompleteKey moduleCompleteKey;

  private final Space space;

  // ****************************** Initializers ******************************

  public PageTemplate(final String name, final String content,
      final ModuleCompleteKey moduleCompleteKey, final Space space)
  {
    this.name = name;
    this.content = content;
    this.moduleCompleteKey = moduleCompleteKey;
    this.space = space;
  }

  // ********************************* Methods ********************************

  /**
   * Returns the id: 0, as the host saves no templates of its own.
   */
  public long getId()
  {
    // Confluence's PageTemplate returns the id the template was saved under.
    return 0;
  }

  public String getName()
  {
    return name;
  }

  public String getContent()
  {
    return content;
  }

  public ModuleCompleteKey getModuleCompleteKey()
  {
    return moduleCompleteKey;
  }

  public Space getSpace()
  {
    return space;
  }

  /**
   * Returns {@code true}: templates are kept without history.
   */
  public boolean isLatestVersion()
  {
    // Confluence's PageTemplate keeps earlier versions of a template and returns false for them.
    return true;
  }
}
