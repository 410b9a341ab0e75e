/*
 * Builds the blueprint context for a library subspace home page on top of the shared section
 * provider. It recognises only templates labelled exactly "subspace-home" and keeps the computed
 * page name unchanged, while the context itself passes through the superclass untouched.
 */
package de.cytetix.projectdoc.java.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

public class SubspaceContextProvider
    extends AbstractProjectDocSectionContextProvider
{
  public SubspaceContextProvider(
      final ContextProviderSupportService supportService)
  {
    super(supportService);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    final BlueprintContext updatedBlueprintContext =
        super.updateBlueprintContext(blueprintContext);

    return updatedBlueprintContext;
  }

  // ****************************************************************************
  // *
  // * Helper
  // *
  // ****************************************************************************

  private static final String TEMPLATE_LABEL = "subspace-home";

  @Override
  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    // Calling equals on the constant turns a null label into a plain non-match; the comparison is
    // case-sensitive, so "Subspace-Home" does not match.
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  @Override
  protected String calcAdjustedName(final ProjectDocContext blueprintContext,
      final String replacedName)
  {
    return replacedName;
  }
}
