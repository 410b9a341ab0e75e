/*
 * Specializes the projectdoc section context provider for the template labelled subspace-home
 * while changing nothing else. The blueprint context goes to the superclass unchanged, and
 * replaced names are returned as given. Only the label check differs from the inherited behavior.
 */
package de.cytetix.projectdoc.riskmgmt.subspace;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

/**
 * Adds context variables to the subspace home blueprint.
 */
public class SubspaceContextProvider
    extends AbstractProjectDocSectionContextProvider
{
  // --- members --------------------------------------------------------------

  private static final String TEMPLATE_LABEL = "subspace-home";

  // ******************************** INITIALIZATION ************************************

  public SubspaceContextProvider(
      final TemplateRendererHelper contextProviderHelper,
      final ContextProviderSupportService supportService)
  {
    super(contextProviderHelper, supportService);
  }

  // --- business -------------------------------------------------------------

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // Pure delegation: this override adds no context variables of its own.
    return super.updateBlueprintContext(blueprintContext);
  }

  @Override
  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    // Called on the constant, so a null label yields false instead of throwing; the match is exact
    // and case-sensitive, e.g. "Subspace-Home" returns false.
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  @Override
  protected String calcAdjustedName(
      final ProjectDocContext blueprintContext, final String replacedName)
  {
    // The name after replacement is returned as is, so no further adjustment is made for this
    // template.
    return replacedName;
  }
}
