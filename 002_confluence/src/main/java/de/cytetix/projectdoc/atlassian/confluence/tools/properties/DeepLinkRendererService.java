/*
 * Implements the factory by holding the Confluence and projectdoc services needed to resolve
 * selected property paths. The shorter-argument constructor builds a
 * StatelessDocumentPropertyFetcher from the space, page, XHTML and i18n services, then delegates
 * to the main constructor. Each renderer gets the shared fragment renderer. The path context is
 * either passed in by the caller or assembled fresh from the stored services.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.DocumentPropertyFetcherService;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatelessDocumentPropertyFetcher;

import java.util.Set;

public class DeepLinkRendererService implements DeepLinkRendererFactory
{
  private final ProjectdocDocumentService projectdocDocumentService;

  private final FragmentRendererService renderer;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final DocumentPropertyFetcherService propertyFetcher;

  /**
   * Takes a ready property fetcher, so callers can supply their own instead of the stateless
   * default.
   */
  protected DeepLinkRendererService(
      final ProjectdocDocumentService projectdocDocumentService,
      final DocumentPropertyFetcherService propertyFetcher,
      final FragmentRendererService renderer,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager)
  {
    this.projectdocDocumentService = projectdocDocumentService;
    this.propertyFetcher = propertyFetcher;
    this.renderer = renderer;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
  }

  /**
   * The space and page services are passed both to the new fetcher and to the stored fields, so
   * the fetcher and later path contexts use the same instances.
   */
  protected DeepLinkRendererService(
      final ProjectdocDocumentService projectdocDocumentService,
      final FragmentRendererService renderer,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContent, final I18nService i18nService)
  {
    this(projectdocDocumentService,
        createPropertyFetcher(spaceAdminCenter, spaceManager, pageManager,
            xhtmlContent, i18nService),
        renderer, spaceAdminCenter, spaceManager, pageManager);
  }

  private static DocumentPropertyFetcherService createPropertyFetcher(
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContent,
      final I18nService i18nService)
  {
    return new StatelessDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
        pageManager, xhtmlContent, i18nService);
  }

  /**
   * Uses the caller's path context as given; of the stored services, only the fragment renderer is
   * passed on.
   */
  @Override
  public DeepLinkRenderer createDeepLinkRenderer(
      final SelectedPropertyPath.PathContext pathContext,
      final PropertiesDocument document,
      final ConversionContext conversionContext, final Set<String> refs)
  {
    return new DeepLinkRenderer(document, conversionContext, pathContext,
        renderer, refs);
  }

  /**
   * Builds a new path context for each call instead of sharing one between renderers.
   */
  public DeepLinkRenderer createDeepLinkRenderer(
      final PropertiesDocument document,
      final ConversionContext conversionContext, final Set<String> refs)
  {
    final SelectedPropertyPath.PathContext pathContext = createPathContext();
    return new DeepLinkRenderer(document, conversionContext, pathContext,
        renderer, refs);
  }

  /**
   * Each call returns a new PathContext over the stored services; none is cached.
   */
  public SelectedPropertyPath.PathContext createPathContext()
  {
    return new SelectedPropertyPath.PathContext(projectdocDocumentService,
        propertyFetcher, renderer,
        spaceAdminCenter, spaceManager, pageManager);
  }
}
