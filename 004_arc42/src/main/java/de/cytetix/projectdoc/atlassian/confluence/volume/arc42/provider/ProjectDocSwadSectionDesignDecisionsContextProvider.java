/*
 * Provides the design-decisions section page of an arc42 document. It fixes the template key from
 * which the base class derives the page's name and short description, and it reports itself as a
 * section so that this derivation applies.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.provider;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.volume.arc42.AbstractProjectDocSwadSectionContextProvider;

/**
 * Context provider for the design decisions section page of an arc42 document.
 */
public class ProjectDocSwadSectionDesignDecisionsContextProvider
    extends AbstractProjectDocSwadSectionContextProvider
{
  public ProjectDocSwadSectionDesignDecisionsContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  @Override
  protected String calcShortKey(final BlueprintContext blueprintContext)
  {
    // A constant key, so the blueprint context is not read.
    return "arc42-swad-section-design-decisions-template";
  }

  @Override
  protected boolean isSwadSection()
  {
    return true;
  }
}
