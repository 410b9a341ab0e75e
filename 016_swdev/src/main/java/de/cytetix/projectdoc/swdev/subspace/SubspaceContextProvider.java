package de.cytetix.projectdoc.swdev.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.partition.BlueprintTemplateMatcher;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.NoopNameAdjuster;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

/**
 * A context provider for the <code>projectdoc documentation home</code>
 * blueprint.
 */
public class SubspaceContextProvider extends AbstractBlueprintContextProvider
{
  // ********************************* Fields **********************************

  /**
   * A label that is used to select the context provider for the blueprint
   * home page.
   */
  private static final String TEMPLATE_LABEL = "subspace-home";

  /**
   * Supports the update in the view context.
   */
  private final PartitionContextProviderSupportService contextProviderService;

  // ***************************** Initialization ******************************

  /**
   * Initializes the blueprint context provider.
   *
   * @param contextProviderService supports the update in the view context.
   */
  public SubspaceContextProvider(
      final PartitionContextProviderSupportService contextProviderService)
  {
    // contextProviderService must not be null: it is dereferenced here before the field is
    // assigned, so a null argument fails in the constructor.
    super(contextProviderService.getTemplateRendererHelper());
    this.contextProviderService = contextProviderService;
  }

  // ************************** Inheritance ********************************

  @Override
  public BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // All work is delegated to the support service. The matcher accepts only the exact,
    // case-sensitive label "subspace-home"; a null label yields false because equals is called on
    // the constant.
    return contextProviderService.updateBlueprintContext(blueprintContext,
        new BlueprintTemplateMatcher()
        {
          @Override
          public boolean matches(final String templateLabel)
          {
            return TEMPLATE_LABEL.equals(templateLabel);
          }
        }, new NoopNameAdjuster());
  }
}
