/*
 * Specializes the abstract section context provider for templates labeled exactly "subspace-page",
 * keeping the inherited blueprint context update and leaving names unchanged.
 */
package de.cytetix.projectdoc.extension.bookmarklets.subspace;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

/**
 * Section context provider for templates labeled as subspace pages.
 */
public class SubspaceContextProvider extends AbstractProjectDocSectionContextProvider {
  private static final String TEMPLATE_LABEL = "subspace-page";

  public SubspaceContextProvider(
      final TemplateRendererHelper templateRendererHelper,
      final ContextProviderSupportService      support)
  {
    super(templateRendererHelper, support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // Delegates unchanged, so the context is exactly what the parent builds.
    return super.updateBlueprintContext(blueprintContext);
  }

  @Override
  protected boolean matchesTemplateLabel(final String templateLabel) {
    // Calling equals on the constant makes a null label yield false rather than throw; matching is
    // case-sensitive, so "Subspace-Page" fails.
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  @Override
  protected String calcAdjustedName(
      final ProjectDocContext blueprintContext, final String replacedName) {
      // The context is ignored and the already replaced name is returned as is.
      return replacedName;
   }
}
