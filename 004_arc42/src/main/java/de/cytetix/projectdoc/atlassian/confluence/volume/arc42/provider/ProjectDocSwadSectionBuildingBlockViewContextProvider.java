/*
 * Supplies the arc42 building-block-view section template to
 * AbstractProjectDocSwadSectionContextProvider, overriding only two hooks, both with constants.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.AbstractProjectDocSwadSectionContextProvider;

public class ProjectDocSwadSectionBuildingBlockViewContextProvider
    extends AbstractProjectDocSwadSectionContextProvider
{
  public ProjectDocSwadSectionBuildingBlockViewContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  /**
   * Returns the same key for every blueprint context; the argument is ignored.
   */
  @Override
  protected String calcShortKey(final BlueprintContext blueprintContext)
  {
    return "arc42-swad-section-building-block-view-template";
  }

  /**
   * Answers true to the superclass's isSwadSection question; this is the only other switch the
   * class sets.
   */
  @Override
  protected boolean isSwadSection()
  {
    return true;
  }
}
