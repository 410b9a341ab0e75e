/*
 * Context provider for the subspace home blueprint that delegates context preparation to the
 * partition support service. With each context it passes a matcher that accepts only templates
 * labelled subspace-home, and a NoopNameAdjuster. How the matcher and adjuster are applied, and
 * what ends up in the context, is decided by the service.
 */
package de.cytetix.projectdoc.strategy.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.partition.BlueprintTemplateMatcher;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.NoopNameAdjuster;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

public class SubspaceContextProvider
  extends AbstractBlueprintContextProvider
{
  /**
   * The only label the matcher accepts. The comparison is exact and case-sensitive.
   */
  private static final String TEMPLATE_LABEL = "subspace-home";

  // ****************************************************************************
  // Attributes
  // ****************************************************************************

  private final PartitionContextProviderSupportService contextProviderService;

  // ****************************************************************************
  // Construction
  // ****************************************************************************

  public SubspaceContextProvider(
      final PartitionContextProviderSupportService contextProviderService)
  {
    // As in the other providers, the renderer helper for the superclass comes from the injected
    // service.
    super(contextProviderService.getTemplateRendererHelper());

    this.contextProviderService = contextProviderService;
  }

  // ****************************************************************************
  // Interface implementation
  // ****************************************************************************

  @Override
  public BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    // Declared public, unlike the other providers' overrides. A new matcher and adjuster are built
    // on each call and passed with the context, and the service's return value becomes the
    // blueprint context.
    return contextProviderService.updateBlueprintContext(blueprintContext,
        new BlueprintTemplateMatcher()
        {
          @Override
          public boolean matches(String templateLabel)
          {
            // Calling equals on the constant makes a null label return false instead of throwing.
            // For example, "subspace-home" matches, while "Subspace-Home" and "subspace-home " do
            // not.
            return TEMPLATE_LABEL.equals(templateLabel);
          }
        }, new NoopNameAdjuster());
  }
}
