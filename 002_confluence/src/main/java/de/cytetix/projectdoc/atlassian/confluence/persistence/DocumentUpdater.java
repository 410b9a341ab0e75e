/*
 * Acts as the collaborator handed to document update propagation. update and
 * updateReferencesToDeleted each build a fresh DocumentUpdatePropagator with a new I18N bean and
 * this instance, then let it visit a diff or a deleted document. The other methods are thin
 * pass-throughs to Confluence's page, search and index managers and to the projectdoc document
 * service; the getDocumentFor overloads pass the SpaceAdminCenter given at construction.
 * getRecalculatedDocumentFor is the one method with its own logic: it takes a document from the
 * request cache or loads it, re-renders its properties and then adds artificial properties.
 * Fragment rendering is forwarded unchanged to the injected FragmentRendererService.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.RenderResult;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DeepLinkRendererService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial.ArtificialPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.DocumentPropertyFetcherService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentUpdater extends DeepLinkRendererService
        implements ProjectdocDocumentUpdater, FragmentRenderer {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(DocumentUpdater.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  private final ProjectdocDocumentManagementService documentManagementService;

  private final ConfluenceIndexer luceneIndexer;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final SearchManager searchManager;

  private final PredefinedSearchBuilder predefinedSearchBuilder;

  private final FragmentRendererService fragmentRenderer;

  private final I18nService i18nService;

  private final XhtmlContentHandler xhtmlContent;

  // ****************************** Constructors ******************************

  public DocumentUpdater(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService projectdocDocumentService,
      final DocumentPropertyFetcherService documentPropertyFetcherService,
      final ConfluenceIndexer luceneIndexer, final PageManager pageManager,
      final SpaceManager spaceManager,
      ProjectdocDocumentManagementService documentManagementService,
      SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final FragmentRendererService fragmentRenderer,
      final I18nService i18nService, final XhtmlContentHandler xhtmlContent) {
    // The base class receives the same document service, property fetcher, renderer, admin center
    // and managers that this class also keeps in its own fields.
    super(projectdocDocumentService, documentPropertyFetcherService,
        fragmentRenderer, spaceAdminCenter, spaceManager, pageManager);
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = projectdocDocumentService;
    this.luceneIndexer = luceneIndexer;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.documentManagementService = documentManagementService;
    this.searchManager = searchManager;
    this.predefinedSearchBuilder = predefinedSearchBuilder;
    this.fragmentRenderer = fragmentRenderer;
    this.i18nService = i18nService;
    this.xhtmlContent = xhtmlContent;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(final ReindexTracker tracker, final Diff diff) {
    // Each call creates its own I18N bean and propagator, so no propagator state is carried from
    // one update to the next.
    final I18NBean i18n = i18nService.createI18n();

    // This instance is passed to the propagator, which gives it a reference to this class's
    // lookup, search, reindex and rendering methods along with the tracker.
    final DocumentUpdatePropagator propagator =
        new DocumentUpdatePropagator(spaceAdminCenter, documentService, i18n,
            this, documentManagementService, tracker);
    propagator.visit(diff);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateReferencesToDeleted(final ReindexTracker reindexTracker,
      final PropertiesDocument deletedDocument) {
    final I18NBean i18n = i18nService.createI18n();

    // Same setup as update; only the visit target differs, being the deleted document rather than
    // a diff.
    final DocumentUpdatePropagator propagator =
        new DocumentUpdatePropagator(spaceAdminCenter, documentService, i18n,
            this, documentManagementService, reindexTracker);
    propagator.visit(deletedDocument);
  }

  /**
   * Forwards to the predefined builder; startIndex is the result offset and pageSize is passed
   * through as given, so the returned ISearch can then be run with search.
   */
  public ISearch buildSiteSearch(final SearchQueryParameters searchQueryParams,
      final int startIndex, final Integer pageSize) {
    return predefinedSearchBuilder.buildSiteSearch(searchQueryParams,
        startIndex, pageSize);
  }

  /**
   * Runs the query on Confluence's search manager; an invalid query reaches the caller as
   * InvalidSearchException.
   */
  public SearchResults search(final ISearch search)
      throws InvalidSearchException {
    return searchManager.search(search);
  }

  public void reIndex(final ContentEntityObject entity) {
    // Entities flagged as deleted are skipped, so a deleted page is not written back into the
    // index; a null entity fails here with NullPointerException.
    if (!entity.isDeleted()) {
      luceneIndexer.reIndex(entity);
    }
  }

  public ProjectdocDocument replaceDocument(
      final SpaceAdminCenter spaceAdminCenter, final Page page,
      final ConversionContext conversionContext) {
    // Uses the SpaceAdminCenter passed as a parameter, which shadows the field, unlike the
    // getDocumentFor overloads that use the field.
    return documentService.replaceDocument(spaceAdminCenter, page,
        conversionContext);
  }

  public ContentEntityObject getById(final long documentId) {
    // The lookup goes straight to the page manager, bypassing the projectdoc document cache.
    return pageManager.getById(documentId);
  }

  public ProjectdocDocument getDocumentFor(
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext) {
    // This overload loads with a conversion context; the next one takes a properties load context
    // instead.
    return documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
        conversionContext);
  }

  public ProjectdocDocument getDocumentFor(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    return documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
        loadContext);
  }

  /**
   * Returns the document with freshly re-rendered properties plus artificial properties, or null
   * when neither the cache nor the document service yields one.
   */
  public ProjectdocDocument getRecalculatedDocumentFor(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    // The request cache is consulted only while its future-request cache is in use; otherwise the
    // value starts as null and the document is always loaded from the service.
    ProjectdocDocument projectdocDocument =
        cache.isFutureRequestCacheInUse() ? cache.get(confluenceDocument.getId())
            : null;
    // A cache miss, or an unused future cache, falls back to loading through the document service
    // with the caller's load context.
    if (projectdocDocument == null) {
      projectdocDocument = documentService.getDocumentFor(spaceAdminCenter,
          confluenceDocument, loadContext);
    }
    if (projectdocDocument != null) {
      // Every property, including those of a document taken from the cache, is re-rendered against
      // the load context's base conversion context, so the object found in the cache is changed in
      // place.
      for (final DocumentProperty property : projectdocDocument.getProperties()) {
        final ConversionContext conversionContext =
            loadContext.getBaseContext();
        property.rerenderAndSet(conversionContext, fragmentRenderer);
      }

      // A new provider is built per call for this specific Confluence document; it runs after the
      // re-render loop, so the artificial properties it adds are not re-rendered by that loop.
      final ArtificialPropertiesProvider artificialPropertiesProvider =
          new ArtificialPropertiesProvider(spaceManager, pageManager,
              i18nService, confluenceDocument, documentService, xhtmlContent,
              spaceAdminCenter);
      // A fresh load context carrying only the base conversion context is used for the artificial
      // properties instead of the caller's loadContext.
      final PropertiesLoadContext loadContextForUpdate =
          PropertiesLoadContext.createWithContext(loadContext.getBaseContext());
      artificialPropertiesProvider
          .addArtificialProperties(projectdocDocument, loadContextForUpdate);
    }

    return projectdocDocument;
  }

  // --- FragmentRenderer ---

  @Override
  public RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment,
      final DocumentProperty property)
      throws XMLStreamException, XhtmlException {
    // The FragmentRenderer methods forward their arguments unchanged to the injected renderer
    // service, so this class can be passed wherever a FragmentRenderer is expected.
    return fragmentRenderer.render(conversionContext, confluencePageFragment,
        property);
  }

  @Override
  public TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext,
      final String confluencePageFragment) {
    return fragmentRenderer.getMacroDefinitions(conversionContext,
        transclusionContext, confluencePageFragment);
  }

  @Override
  public DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String elementId,
      final Page page, final PageFragmentNormalizer normalizer)
      throws XMLStreamException, XhtmlException {
    return fragmentRenderer.renderTransclusion(conversionContext, elementId,
        page, normalizer);
  }

  /**
   * Returns the page's previous version wrapped as a ConfluenceDocument, or null when the page
   * manager yields no previous version or one that is not a Page.
   */
  public ConfluenceDocument fetchPreviousVersionDocument(final Page page) {
    final ContentEntityObject oldEntity = pageManager.getPreviousVersion(page);
    if (oldEntity instanceof Page) {
      final Page oldPage = (Page) oldEntity;
      // A previous version with a blank space key gets the current page's space, so the returned
      // document carries the same space as the current page; this changes the object the page
      // manager returned.
      if (StringUtils.isBlank(oldPage.getSpaceKey())) {
        oldPage.setSpace(page.getSpace());
      }

      // The guard keeps the title lookup and argument array from being built when debug logging is
      // off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Fetched last version of document '{}' for ID {}.",
            oldPage.getDisplayTitle(), oldPage.getId());
      }

      final ConfluenceDocument oldConfluenceDocument = new PageConfluenceDocument(oldPage);
      return oldConfluenceDocument;
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No last version of document '{}' for ID {} found.",
            page.getDisplayTitle(), page.getId());
      }
      return null;
    }
  }
}
