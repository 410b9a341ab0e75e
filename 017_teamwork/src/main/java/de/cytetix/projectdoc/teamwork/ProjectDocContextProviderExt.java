package de.cytetix.projectdoc.teamwork;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

/**
 * A context provider for e.g. system spaces.
 */
public class ProjectDocContextProviderExt extends AbstractBlueprintContextProvider
{
  // ********************************* Fields *********************************

  /**
   * The internal service for document type support.
   */
  private final DocumentContextProviderSupportService support;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   * 
   * @param support
   *          the document support service to use.
   */
  public ProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The superclass needs the template renderer helper at construction time, so it is taken from
    // the support service before the field is set; passing null fails immediately.
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  // ****************************** Inner Classes *****************************

  // --- object basics --------------------------------------------------------

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  /**
   * Sets the common {@link BlueprintContext}s for ProjectDoc to the given
   * context.
   *
   * <p>
   * If necessary or helpful, the context can be prepared and adjusted before in
   * a more specific context provider.
   * </p>
   *
   * @param blueprintContext
   *          the context to set the ProjectDoc context items.
   * @return the {@link BlueprintContext} object.
   */
  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // Adds the common ProjectDoc entries through the support service and returns whatever context
    // the service hands back, which callers should use from then on.
    return support.updateBlueprintContext(blueprintContext);
  }
}
