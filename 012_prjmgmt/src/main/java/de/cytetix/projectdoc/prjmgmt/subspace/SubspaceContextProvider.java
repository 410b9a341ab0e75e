/*
 * Builds the context for the subspace home blueprint by handing it to the partition support
 * service, together with a matcher that accepts only the template label subspace-home and a name
 * adjuster that does nothing.
 */
package de.cytetix.projectdoc.prjmgmt.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.partition.BlueprintTemplateMatcher;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.NoopNameAdjuster;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

public class SubspaceContextProvider extends AbstractBlueprintContextProvider
{
  private static final String TEMPLATE_LABEL = "subspace-home";

  private final PartitionContextProviderSupportService contextProviderService;

  public SubspaceContextProvider(
      final PartitionContextProviderSupportService contextProviderService)
  {
    super(contextProviderService.getTemplateRendererHelper());
    this.contextProviderService = contextProviderService;
  }

  @Override
  public BlueprintContext updateBlueprintContext(
      BlueprintContext blueprintContext)
  {
    // A new matcher and adjuster are made on each call; the matcher calls equals on the constant,
    // so a null label gives false rather than an exception.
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
