/*
 * Computes additional representations of a document's properties once its values are loaded.
 * handleAdditionalProperties builds per-call helpers: a property fetcher, a path context and a
 * deep link renderer bound to the tracker's current references. It hands them to
 * AdditionalPropertyRepresentationsProvider, first for the artificial properties and then for the
 * non-artificial ones together with the doctype's global materializers. It ends by telling the
 * RefsTracker that properties have been expanded.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.BlogPostConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DeepLinkRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DeepLinkRendererFactory;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.GlobalMaterializers;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.RefsTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyNameSet;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;

/**
 * Holds only services; every per-document helper, such as the fetcher, renderer and materializers,
 * is created inside handleAdditionalProperties.
 */
class PropertyProviderDerivedProperties
{
  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ProjectdocDocumentService documentService;

  private final XhtmlContentHandler xhtmlContent;

  private final SpaceAdminCenter spaceAdminCenter;

  private final DeepLinkRendererFactory deepLinkRendererFactory;

  PropertyProviderDerivedProperties(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ProjectdocDocumentService documentService,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.documentService = documentService;
    this.xhtmlContent = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;

    // The document service doubles as the deep link renderer factory, so no separate factory is
    // injected.
    this.deepLinkRendererFactory = documentService;
  }

  /**
   * Precondition: page must be a Page or a BlogPost, and doctype selects the metadata used for the
   * global materializers.
   */
  void handleAdditionalProperties(final ProjectdocDocument document,
      final String doctype,
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext, final AbstractPage page)
  {
    final I18NBean i18n = cachedLoadContext.getI18n();
    // Created anew on each call and bound to this call's i18n bean.
    final StatefulDocumentPropertyFetcher propertyFetcher = new StatefulDocumentPropertyFetcher(
        spaceAdminCenter, spaceManager, pageManager, xhtmlContent, i18n);
    final FragmentRenderer renderer = cachedLoadContext.getRenderer();
    final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(
        documentService, propertyFetcher, renderer, spaceAdminCenter,
        spaceManager, pageManager);
    // Pages take the space key from the conversion context, while blog posts are wrapped without
    // one; any other AbstractPage subtype fails the BlogPost cast with a ClassCastException.
    final ConfluenceDocument confluenceDocument = page instanceof Page ? new PageConfluenceDocument(
        (Page) page, conversionContext.getSpaceKey())
        : new BlogPostConfluenceDocument((BlogPost) page);
    final PropertiesDocument propertiesDocument = new PropertiesDocument(
        confluenceDocument, document);
    final RefsTracker refsTracker = cachedLoadContext.getRefsTracker();
    // Receives the tracker's references as they stand before this expansion is marked complete.
    final DeepLinkRenderer deepLinkRenderer = deepLinkRendererFactory
        .createDeepLinkRenderer(pathContext, propertiesDocument,
        conversionContext, refsTracker.getRefs());
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final PropertyNameSet blackListForUrlPropertyNames = PropertyNameSet
        .fromKeys(i18n, "VersionHistory", "DocumentPropertyRefs",
            "projectdoc.doctype.common.creationTime",
            "projectdoc.doctype.common.lastModificationTime",
            "projectdoc.doctype.common.email",
            "projectdoc.doctype.common.teamEmail",
            "projectdoc.doctype.common.metadata.propertyValues",
            "projectdoc.doctype.common.metadata.documentDoctypeNameReferences");
    final ConfluenceDateParser dateParser = cachedLoadContext.getDateParser();
    final AdditionalPropertyRepresentationsProvider additionalPropertyRepresentationsProvider = new AdditionalPropertyRepresentationsProvider(
        i18n, nameName, blackListForUrlPropertyNames, document,
        conversionContext, dateParser, deepLinkRenderer, renderer);
    // Artificial properties are handled first and without materializers; only the non-artificial
    // pass below receives the doctype's global materializers.
    additionalPropertyRepresentationsProvider
        .handleAdditionalPropertyForms(document.getArtificialProperties());
    final ProjectdocDoctype doctypeMetadata = cachedLoadContext
        .getDoctypeMetadata(doctype);
    final SpaceAdminConsole console = cachedLoadContext.getSpaceAdminConsole();
    // Materializers are built from the cached doctype metadata, the space admin console and the
    // localized name property name.
    final GlobalMaterializers globalMaterializer = GlobalMaterializers
        .create(console, doctype, doctypeMetadata, nameName, conversionContext,
            i18n, renderer);
    additionalPropertyRepresentationsProvider.handleAdditionalPropertyForms(
        document.getNonArtificialProperties(), globalMaterializer);
    // Called last, after both passes, so the tracker records the expansion only once all
    // representations exist.
    refsTracker.propertiesExpanded();
  }
}
