/*
 * Blueprint context provider for subspace pages. It applies the name and short description
 * defaults of AbstractProjectDocSectionContextProvider only to templates labelled "subspace-page".
 * When asked for an adjusted name, it returns the replaced name unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.page.partition;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;

/**
 * Concrete provider; besides the label check and the name adjustment, all context handling comes
 * from AbstractProjectDocSectionContextProvider.
 */
public class SubspaceContextProvider
    extends AbstractProjectDocSectionContextProvider
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final String TEMPLATE_LABEL = "subspace-page";

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   * 
   * @param contextProviderSupportService
   *          common support service for all context providers
   */
  @Deprecated
  public SubspaceContextProvider(
      final ContextProviderSupportService contextProviderSupportService)
  {
    // Marked deprecated; builds the provider without a template renderer helper.
    super(contextProviderSupportService);
  }

  /**
   * Default constructor.
   *
   * @param templateRenderer
   *          the templateRenderer helper.
   *
   * @param contextProviderSupportService
   *          common support service for all context providers
   */
  public SubspaceContextProvider(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService contextProviderSupportService)
  {
    // Passes both collaborators to the superclass unchanged.
    super(templateRenderer, contextProviderSupportService);
  }

  // ********************************* Methods ********************************

  // __ Blueprint ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ .

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // Delegates unchanged, so the behaviour is exactly that of the parent, including its
    // error-logging fallback.
    return super.updateBlueprintContext(blueprintContext);
  }

  @Override
  protected boolean matchesTemplateLabel(final String templateLabel)
  {
    // Exact, case-sensitive match. A null label never matches, since equals is called on the
    // constant.
    return TEMPLATE_LABEL.equals(templateLabel);
  }

  @Override
  protected String calcAdjustedName(
      final ProjectDocContext blueprintContext,
      final String replacedName)
  {
    // Returns the name as given and ignores the context, so subspace pages keep the replaced name
    // without any further adjustment.
    return replacedName;
  }
}
