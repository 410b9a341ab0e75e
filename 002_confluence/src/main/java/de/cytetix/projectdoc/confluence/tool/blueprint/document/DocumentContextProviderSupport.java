/*
 * Offers the blueprint context update of ProjectDocContextProvider through a service interface, so
 * context providers can delegate to it instead of inheriting. The constructor builds one private
 * subclass instance from the given renderer helper and support service, and every update call is
 * passed to that instance. The same renderer helper is also returned by getTemplateRendererHelper,
 * so a delegating provider and this service work with one helper.
 */
package de.cytetix.projectdoc.confluence.tool.blueprint.document;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

/**
 * Default implementation for {@link DocumentContextProviderSupportService}: the work of
 * {@link ProjectDocContextProvider}, offered as a service.
 */
public class DocumentContextProviderSupport
    implements DocumentContextProviderSupportService
{
  // --- members ----------------------------------------------------------------------------------

  private final TemplateRendererHelper templateRenderer;

  /**
   * Built once in the constructor and reused for every update call on this service.
   */
  private final DocumentContextProvider provider;

  // --- construction -----------------------------------------------------------------------------

  public DocumentContextProviderSupport(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    this.templateRenderer = templateRenderer;
    // The helper stored above goes to the inner provider too, so the helper handed out by
    // getTemplateRendererHelper is the one the update works with.
    this.provider = new DocumentContextProvider(templateRenderer, support);
  }

  // --- business ---------------------------------------------------------------------------------

  @Override
  public TemplateRendererHelper getTemplateRendererHelper()
  {
    return templateRenderer;
  }

  @Override
  public BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
  {
    // Delegates wholly; the result is whatever the superclass update returns for this context.
    return provider.updateBlueprintContext(blueprintContext);
  }

  // --- inner classes ----------------------------------------------------------------------------

  /**
   * Opens the document context provider's update to this service.
   */
  private static final class DocumentContextProvider extends ProjectDocContextProvider
  {
    private DocumentContextProvider(final TemplateRendererHelper templateRenderer,
        final ContextProviderSupportService support)
    {
      super(templateRenderer, support);
    }

    @Override
    public BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
    {
      // Adds no behaviour of its own; the override exists so the outer class calls the update
      // through this subclass.
      return super.updateBlueprintContext(blueprintContext);
    }
  }
}
