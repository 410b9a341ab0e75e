/* Stand-in for Confluence's BlueprintModuleDescriptor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.extensions;

import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.ModuleDescriptor;

/**
 * The module descriptor of a blueprint a part declares (host-facing constructor).
 */
public class BlueprintModuleDescriptor implements ModuleDescriptor<Void>
{
  private final ModuleCompleteKey blueprintKey;

  public BlueprintModuleDescriptor(final ModuleCompleteKey blueprintKey)
  {
    this.blueprintKey = blueprintKey;
  }

  public ModuleCompleteKey getBlueprintKey()
  {
    return blueprintKey;
  }

  @Override
  public Class<Void> getModuleClass()
  {
    return Void.class;
  }
}
