/*
 * Supplies blueprint context for the subspace template by extending the section context provider.
 * It answers only to the "subspace-home" template label, and it leaves both the context and the
 * replaced page name exactly as it receives them.
 */
package de.cytetix.projectdoc.app.subspace;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

/**
 * Adds additional context variables to the blueprint templates to create a
 * subspace.
 */
public class SubspaceContextProvider
    extends AbstractProjectDocSectionContextProvider
{
  // ********************************* Fields *********************************

  private static final String TEMPLATE_LABEL = "subspace-home";

  // ****************************** Constructors ******************************

  public SubspaceContextProvider(final TemplateRendererHelper templateRendererHelper,
      final ContextProviderSupportService contextProviderSupportService)
  {
    super(templateRendererHelper, contextProviderSupportService);
  }

  // ********************************* Methods ********************************

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The parent's result is returned unchanged, so this override adds nothing beyond the
    // inherited update.
    final BlueprintContext context = super.updateBlueprintContext(blueprintContext);

    return context;
  }

  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    // Calling equals on the constant makes a null label yield false instead of throwing.
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  protected String calcAdjustedName(final ProjectDocContext blueprintContext,
      final String replacedName)
  {
    // The already replaced name is kept as is, and the context argument is not consulted.
    return replacedName;
  }

}
