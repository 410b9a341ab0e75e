/* Stand-in for Confluence's ContentBlueprintManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent;

import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.plugin.ModuleCompleteKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows the blueprints the parts declare.
 */
public class ContentBlueprintManager
{
  private final List<ContentBlueprint> blueprints = new CopyOnWriteArrayList<ContentBlueprint>();

  /**
   * Adds a blueprint (host-facing: the host registers each blueprint a part's descriptor declares).
   */
  public void register(final ContentBlueprint blueprint)
  {
    blueprints.add(blueprint);
  }

  public List<ContentBlueprint> getAll()
  {
    return new ArrayList<ContentBlueprint>(blueprints);
  }

  /**
   * @return the blueprint with the id, or <code>null</code>.
   */
  public ContentBlueprint getById(final UUID id)
  {
    for (final ContentBlueprint blueprint : blueprints)
    {
      if (blueprint.getId().equals(id))
      {
        return blueprint;
      }
    }
    return null;
  }

  /**
   * @return the blueprint of the whole site with the module key, or <code>null</code>.
   */
  public ContentBlueprint getPluginBlueprint(final ModuleCompleteKey moduleCompleteKey)
  {
    return find(moduleCompleteKey, null);
  }

  /**
   * @return the blueprint with the module key of the space, else the one of the whole site, or
   *         <code>null</code>.
   */
  public ContentBlueprint getPluginBackedContentBlueprint(
      final ModuleCompleteKey moduleCompleteKey, final String spaceKey)
  {
    final ContentBlueprint blueprint = find(moduleCompleteKey, spaceKey);
    return blueprint != null ? blueprint : find(moduleCompleteKey, null);
  }

  private ContentBlueprint find(final ModuleCompleteKey moduleCompleteKey, final String spaceKey)
  {
    for (final ContentBlueprint blueprint : blueprints)
    {
      if (blueprint.getModuleCompleteKey().equals(moduleCompleteKey.getCompleteKey())
          && Objects.equals(blueprint.getSpaceKey(), spaceKey))
      {
        return blueprint;
      }
    }
    return null;
  }
}
