/*
 * Prepares the context for the subspace home blueprint by delegating to
 * PartitionContextProviderSupportService. It passes a matcher that accepts only the template
 * labelled subspace-home, together with a NoopNameAdjuster instance.
 */
package de.cytetix.projectdoc.vmodellxt.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.partition.BlueprintTemplateMatcher;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.NoopNameAdjuster;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

public class SubspaceContextProvider
    extends AbstractBlueprintContextProvider
{
  // ********************************* Fields **********************************

  private static final String TEMPLATE_LABEL = "subspace-home";
  /**
   * The constructor takes its template renderer helper from this service, and each context update
   * is delegated to it.
   */
  private final PartitionContextProviderSupportService contextProviderService;

  // ****************************** Initializer ********************************

  public SubspaceContextProvider(
      final PartitionContextProviderSupportService contextProviderService)
  {
    super(contextProviderService.getTemplateRendererHelper());
    this.contextProviderService = contextProviderService;
  }

  // ******************************** Methods **********************************

  @Override
  public BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    return contextProviderService.updateBlueprintContext(blueprintContext,
        new BlueprintTemplateMatcher()
        {
          @Override
          public boolean matches(final String templateLabel)
          {
            // Calling equals on the constant rather than on the argument means a null template
            // label does not match instead of throwing.
            return TEMPLATE_LABEL.equals(templateLabel);
          }
        }, new NoopNameAdjuster());
  }
}
