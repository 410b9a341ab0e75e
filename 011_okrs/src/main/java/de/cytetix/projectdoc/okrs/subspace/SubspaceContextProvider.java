/*
 * Context provider for the subspace home blueprint that relies on the section base class, limiting
 * it to one template and leaving page names as given.
 */
package de.cytetix.projectdoc.okrs.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

public class SubspaceContextProvider extends AbstractProjectDocSectionContextProvider
{
  /**
   * Short template key.
   */
  private static final String TEMPLATE_LABEL =
      "subspace-home";

  public SubspaceContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
  {
    return super.updateBlueprintContext(blueprintContext);
  }

  /**
   * Only the exact label subspace-home matches; a null label or one with different case does not.
   */
  @Override
  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  /**
   * Keeps the replaced name without further adjustment and ignores the project context.
   */
  @Override
  protected String calcAdjustedName(final ProjectDocContext projectDocContext,
                                    final String replacedName)
  {
    return replacedName;
  }

}
