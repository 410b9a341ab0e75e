/*
 * Supplies the arc42 overview section template key. Unlike the sibling section providers shown, it
 * does not override isSwadSection, so the value inherited from the superclass applies.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.AbstractProjectDocSwadSectionContextProvider;

public class ProjectDocSwadSectionOverviewContextProvider
    extends AbstractProjectDocSwadSectionContextProvider
{
  public ProjectDocSwadSectionOverviewContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  /**
   * Fixed key; the blueprint context argument does not affect it.
   */
  @Override
  protected String calcShortKey(final BlueprintContext blueprintContext)
  {
    return "arc42-swad-section-overview-template";
  }

  /**
   * Hands the context to the superclass and returns that result unchanged, so the outcome is the
   * same as the inherited method's.
   */
  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    final BlueprintContext updatedContext =
        super.updateBlueprintContext(blueprintContext);
    return updatedContext;
  }
}
