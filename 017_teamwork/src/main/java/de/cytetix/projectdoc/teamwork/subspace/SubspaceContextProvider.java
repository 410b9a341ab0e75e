/*
 * Fills the blueprint context for creating a subspace by delegating to the partition support
 * service. It hands that service a matcher that accepts only templates labelled subspace-home,
 * together with a NoopNameAdjuster, and returns the service's result unchanged. The same service
 * also supplies the template renderer helper required by the superclass.
 */
package de.cytetix.projectdoc.teamwork.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.partition.BlueprintTemplateMatcher;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.NoopNameAdjuster;
import de.cytetix.projectdoc.confluence.tool.blueprint.partition.PartitionContextProviderSupportService;

/**
 * A context provider for subspaces.
 */
public class SubspaceContextProvider
    extends AbstractBlueprintContextProvider
{
  // ********************************* Fields *********************************

  private static final String TEMPLATE_LABEL = "subspace-home";

  /**
   * The internal service for space type support.
   */
  private final PartitionContextProviderSupportService contextProviderService;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   *
   * @param contextProviderService
   *          the service to retrieve details about blueprints.
   */
  public SubspaceContextProvider(
      final PartitionContextProviderSupportService contextProviderService)
  {
    // The argument is dereferenced before the field is set, so a null service fails here with a
    // NullPointerException.
    super(contextProviderService.getTemplateRendererHelper());
    this.contextProviderService = contextProviderService;
  }

  // ****************************** Inner Classes *****************************

  // --- object basics --------------------------------------------------------

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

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
            // Calling equals on the constant makes a null label simply not match; the comparison
            // is exact and case-sensitive, so Subspace-Home is rejected.
            return TEMPLATE_LABEL.equals(templateLabel);
          }
        }, new NoopNameAdjuster());
  }
}
