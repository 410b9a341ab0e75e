package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

/**
 * Context provider for documents that belong to their parent document: their title always carries
 * the parent page title, so equally named subdocuments of different parents have unique titles.
 */
public class ProjectDocSubdocumentContextProvider extends ProjectDocContextProvider
{
  // --- construction -----------------------------------------------------------------------------

  /**
   * @deprecated use {@link #ProjectDocSubdocumentContextProvider(TemplateRendererHelper,
   *      ContextProviderSupportService)} to provide a {@link TemplateRendererHelper}.
   */
  @Deprecated
  public ProjectDocSubdocumentContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  public ProjectDocSubdocumentContextProvider(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    super(templateRenderer, support);
  }

  // --- business ---------------------------------------------------------------------------------

  @Override
  protected boolean isTitleOnParentPage(final ContextProviderHelper handler)
  {
    // Skips the parent doctype check, so the parent page title is added under a parent of any
    // doctype; a title already holding it still does not get it twice.
    return true;
  }
}
