/*
 * Supplies blueprint context for the subspace home template on top of the section context provider
 * base. Context updates go unchanged to the parent, only the exact label "subspace-home" matches,
 * and the adjusted name is the replaced name as given.
 */
package de.cytetix.projectdoc.maven.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

public class SubspaceContextProvider
    extends AbstractProjectDocSectionContextProvider
{
  private static final String TEMPLATE_LABEL = "subspace-home";

  public SubspaceContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    return super.updateBlueprintContext(blueprintContext);
  }

  /**
   * The constant is the receiver, so a null label yields false instead of throwing; the match is
   * case-sensitive, so "Subspace-Home" does not match.
   */
  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  protected String calcAdjustedName(final ProjectDocContext blueprintContext,
      final String replacedName)
  {
    return replacedName;
  }
}
