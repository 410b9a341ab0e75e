package de.cytetix.projectdoc.teamwork;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

/**
 * A context provider for e.g. system spaces.
 */
public abstract class AbstractProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  // ********************************* Fields *********************************

  /**
   * The internal service for document type support.
   */
  private final DocumentContextProviderSupportService support;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   */
  protected AbstractProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The renderer helper must be passed to the superclass constructor, so it is read from the
    // support service before the field is assigned; a null service fails here with a
    // NullPointerException.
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
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // All ProjectDoc context items are delegated to the support service; subclasses can prepare
    // the context first and then call this method to add the common entries.
    return support.updateBlueprintContext(blueprintContext);
  }
}
