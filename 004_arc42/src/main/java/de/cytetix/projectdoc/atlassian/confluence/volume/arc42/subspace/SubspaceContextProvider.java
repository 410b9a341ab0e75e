/*
 * Supplies the blueprint context for subspace home pages, reusing the inherited section context
 * handling unchanged while restricting it to one template label and leaving page names as they
 * arrive.
 */
package de.cytetix.projectdoc.atlassian.confluence.volume.arc42.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

public class SubspaceContextProvider extends AbstractProjectDocSectionContextProvider
{
  private static final String TEMPLATE_LABEL = "subspace-home";

  public SubspaceContextProvider(ContextProviderSupportService support)
  {
    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    return super.updateBlueprintContext(blueprintContext);
  }

  protected boolean matchesTemplateLabel(String templateLabel)
  {
    // Calling equals on the constant makes a null label simply not match instead of throwing.
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  protected String calcAdjustedName(ProjectDocContext blueprintContext,
      String replacedName)
  {
    // Keeps the replaced name as is; the context argument is not consulted.
    return replacedName;
  }
}
