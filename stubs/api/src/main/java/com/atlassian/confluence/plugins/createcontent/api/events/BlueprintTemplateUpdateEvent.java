/* Stand-in for Confluence's BlueprintTemplateUpdateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.event.events.template.TemplateEvent;

/**
 * A content template of a blueprint was changed, for the whole site or for a space.
 */
public class BlueprintTemplateUpdateEvent extends TemplateEvent
{
  private static final long serialVersionUID = 1L;

  private final String pluginKey;

  private final String moduleKey;

  private final String spaceKey;

  /**
   * @param spaceKey the key of the space, or <code>null</code> for the whole site.
   */
  public BlueprintTemplateUpdateEvent(final Object source, final String pluginKey,
      final String moduleKey, final String spaceKey)
  {
    super(source);
    this.pluginKey = pluginKey;
    this.moduleKey = moduleKey;
    this.spaceKey = spaceKey;
  }

  public String getPluginKey()
  {
    return pluginKey;
  }

  public String getModuleKey()
  {
    return moduleKey;
  }

  public String getSpaceKey()
  {
    return spaceKey;
  }
}
