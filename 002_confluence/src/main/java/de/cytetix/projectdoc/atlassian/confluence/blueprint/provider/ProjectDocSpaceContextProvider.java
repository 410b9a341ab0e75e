package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

/**
 * Context provider for space blueprints: fills in the common properties for the pages
 * created with the space; titles are left as the blueprint gives them.
 */
public class ProjectDocSpaceContextProvider extends AbstractProjectDocContextProvider
{
  // --- construction -----------------------------------------------------------------------------

  /**
   * @deprecated use {@link #ProjectDocSpaceContextProvider(TemplateRendererHelper,
   *      ContextProviderSupportService)} to provide a {@link TemplateRendererHelper}.
   */
  @Deprecated
  public ProjectDocSpaceContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  public ProjectDocSpaceContextProvider(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    super(templateRenderer, support);
  }

  // --- business ---------------------------------------------------------------------------------

  @Override
  protected BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
  {
    // Unlike the document provider, there is no standards update, no name or title adjustment and
    // no final update; cleanup follows the common properties directly.
    final ContextProviderHelper handler = createHandler(blueprintContext);
    addPropertiesToContext(handler);
    adjustShortDescription(handler);
    cleanupContextFinally(blueprintContext);
    return blueprintContext;
  }
}
