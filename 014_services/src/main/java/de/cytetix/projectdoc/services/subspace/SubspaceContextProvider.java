/*
 * Blueprint context provider for subspace homepages that passes the whole update to the partition
 * support service. It supplies a matcher that accepts only one template label and a
 * NoopNameAdjuster. The same service also provides the renderer helper for the superclass
 * constructor.
 */
package de.cytetix.projectdoc.services.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.partition.BlueprintTemplateMatcher;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.NoopNameAdjuster;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

public class SubspaceContextProvider
    extends AbstractBlueprintContextProvider
{
  /**
   * The only label the matcher below accepts; changing it changes which template this provider
   * treats as the subspace homepage.
   */
  private static final String TEMPLATE_LABEL = "subspace-home";

  private final PartitionContextProviderSupportService contextProviderService;

  public SubspaceContextProvider(PartitionContextProviderSupportService contextProviderService)
  {
    super(contextProviderService.getTemplateRendererHelper());
    this.contextProviderService = contextProviderService;
  }

  /**
   * @param blueprintContext
   *          the context to update. The default, empty context provided by
   *          Confluence. You should return this if you don't want to make any
   *          changes.
   * @return {@link BlueprintContext}
   */
  public BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext)
  {
    // A new matcher and adjuster are made on each call; the matcher reads only the static label,
    // so no state carries over between calls.
    return contextProviderService.updateBlueprintContext(blueprintContext,
        new BlueprintTemplateMatcher()
        {
          @Override
          public boolean matches(String templateLabel)
          {
            // Calling equals on the constant means a null label gives false instead of throwing.
            // The match is exact and case-sensitive: "subspace-home" matches, but "Subspace-Home"
            // and "subspace-home " do not.
            return TEMPLATE_LABEL.equals(templateLabel);
          }
        }, new NoopNameAdjuster());
  }
}
