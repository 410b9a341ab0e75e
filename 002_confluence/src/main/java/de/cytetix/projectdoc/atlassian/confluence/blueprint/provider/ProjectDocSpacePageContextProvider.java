package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

/**
 * Context provider for a page of a space: fills in the common properties and makes
 * the page title the title of the document.
 */
public class ProjectDocSpacePageContextProvider extends AbstractProjectDocContextProvider
{
  // --- construction -----------------------------------------------------------------------------

  /**
   * @deprecated use {@link #ProjectDocSpacePageContextProvider(TemplateRendererHelper,
   *      ContextProviderSupportService)} to provide a {@link TemplateRendererHelper}.
   */
  @Deprecated
  public ProjectDocSpacePageContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  public ProjectDocSpacePageContextProvider(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    super(templateRenderer, support);
  }

  // --- business ---------------------------------------------------------------------------------

  @Override
  protected BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
  {
    // Same steps as the space provider plus the final update before cleanup; name and title are
    // not adjusted, so the blueprint's title stays as given.
    final ContextProviderHelper handler = createHandler(blueprintContext);
    addPropertiesToContext(handler);
    adjustShortDescription(handler);
    updateContextFinally(blueprintContext);
    cleanupContextFinally(blueprintContext);
    return blueprintContext;
  }
}
