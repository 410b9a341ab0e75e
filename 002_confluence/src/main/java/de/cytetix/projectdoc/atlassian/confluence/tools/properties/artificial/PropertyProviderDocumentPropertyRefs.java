/*
 * Builds the artificial DocumentPropertyRefs property, a comma-separated list of references to the
 * documents and properties that the current document's values draw on. renderDocumentRefs is the
 * entry point. It renders the properties once per RefsTracker, then lets
 * renderDocumentRefsForDocument collect transclusion and delegate references and
 * provideSupplyProperties collect documents named by phantom references in the page content, and
 * finally joins the collected set. Both helpers add to the same Set taken from the tracker, so a
 * reference found twice appears once. The injected managers and services are handed to provider,
 * fetcher and parser helper objects created on each call.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRef;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.supplied.ArtificialPropertiesSuppliedProvider;
import de.cytetix.projectdoc.atlassian.confluence.document.supplied.SupplyPropertiesParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.RefsTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the artificial property for references to other documents for
 * properties rendered as macros, plane links or phantom links.
 */
final class PropertyProviderDocumentPropertyRefs {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * The logger to use.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertyProviderDocumentPropertyRefs.class);

  /**
   * Handed to the supply provider and the property fetcher in provideSupplyProperties.
   */
  private final SpaceManager spaceManager;

  /**
   * Handed to the supply provider and the property fetcher in provideSupplyProperties.
   */
  private final PageManager pageManager;

  /**
   * Handed to the supply provider and the property fetcher in provideSupplyProperties.
   */
  private final AttachmentManager attachmentManager;

  /**
   * Handed to the supply provider and the property fetcher in provideSupplyProperties.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Handed to the supply provider, the fetcher and the supply parser helper in
   * provideSupplyProperties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  /**
   * Creates the provider.
   *
   * @param spaceManager
   *          the space manager to access the spaces.
   * @param pageManager
   *          the page manager to access pages (documents).
   * @param attachmentManager
   *          the attachment manager to access attachments.
   * @param documentService
   *          persistency service for documents.
   * @param spaceAdminCenter
   *          helper to fetch space admin console objects.
   */
  PropertyProviderDocumentPropertyRefs(final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService documentService,
      final SpaceAdminCenter spaceAdminCenter) {
    // References are stored as given, with no null checks.
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.documentService = documentService;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  void renderDocumentRefs(final I18NBean i18n,
      final CachedPropertiesLoadContext loadContext,
      final AbstractPage page, final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument, final ConversionContext conversionContext,
      final PropertiesDocument delegatePropertiesDocument,
      final RefsTracker refsTracker) {
    // The same renderer from the load context is used for every rendering step in this call and in
    // both helpers.
    final FragmentRenderer renderer = loadContext.getRenderer();

    // The tracker records whether expansion already happened. This full pass over properties that
    // need rendering therefore runs once per tracker, even if this method is called again with it.
    if (!refsTracker.isPropertiesExpanded()) {
      for (final DocumentProperty property : projectdocDocument.getProperties()) {
        if (AbstractPropertyProvider.requiresRendering(property)) {
          property.renderAndSet(conversionContext, renderer);
        }
      }
      refsTracker.propertiesExpanded();
    }

    // This set is filled by both helper calls below and then joined into the property value.
    final Set<String> refs = refsTracker.getRefs();
    // "delegate" is the control that marks a property as taken from the delegate document.
    renderDocumentRefsForDocument(i18n, refs, projectdocDocument, conversionContext,
        delegatePropertiesDocument, renderer, "delegate");

    provideSupplyProperties(i18n, refs, confluenceDocument, projectdocDocument, page,
        conversionContext, renderer);

    // ", " is written only between entries. An empty set yields an empty string, which is still
    // stored. Example: {"A", "B"} gives "A, B".
    final StringBuilder refsBuffer = new StringBuilder(2048);
    for (final String ref : refs) {
      if (refsBuffer.length() > 0) {
        refsBuffer.append(", ");
      }
      refsBuffer.append(ref);
    }
    final String refsString = refsBuffer.toString();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Setting artificial property 'DocumentPropertyRefs' to: " + refsString);
    }
    // Stored HTML-encoded as the value, with the raw joined string passed alongside.
    projectdocDocument.putPlainReferenceArtificial("DocumentPropertyRefs",
        EncodingUtils.htmlEncode(refsString), refsString);
  }

  /**
   * For each property, three things happen. Properties carrying the required control are rendered
   * if they need it. Any transclusion references are split at commas and added. When a delegate
   * document is given, each controlled property adds a reference to the property of the same name
   * in that document.
   */
  void renderDocumentRefsForDocument(final I18NBean i18n, final Set<String> refs,
      final ProjectdocDocument projectdocDocument, final ConversionContext conversionContext,
      final PropertiesDocument delegatePropertiesDocument,
      final FragmentRenderer renderer, final String requiredControl) {
    for (final DocumentProperty property : projectdocDocument.getProperties()) {
      if (property.hasControl(requiredControl)
          && AbstractPropertyProvider.requiresRendering(property)) {
        property.render(conversionContext, renderer);
      }
      final String propertyRefs = property.getTransclusionReferences();
      if (StringUtils.isNotBlank(propertyRefs)) {
        // Each reference is HTML-decoded before it is added, so encoded and plain forms of the
        // same reference end up as one set entry.
        for (final String ref : Utils.splitByComma(propertyRefs)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Adding to artificial property 'DocumentPropertyRefs': " + ref);
          }
          refs.add(EncodingUtils.htmlDecode(ref));
        }
      }
      // The reference is built from the delegate's space key, its display title and this
      // property's name.
      if (delegatePropertiesDocument != null && property.hasControl(requiredControl)) {
        final String propertyName = property.getName();
        final Diff.Ref ref = new Diff.Ref(delegatePropertiesDocument.getSpaceKey(),
            delegatePropertiesDocument.getDisplayTitle(), propertyName);
        final String refString = ref.toString();
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Adding to artificial property 'DocumentPropertyRefs' (delegate): "
                  + refString);
        }
        refs.add(EncodingUtils.htmlDecode(refString));
      }
    }

    // With a delegate document, references to its title and space key properties are always added,
    // even if no property carries the control.
    if (delegatePropertiesDocument != null) {
      // Add the refs for the identifying properties of the delegate document.

      final String titleName = i18n.getText("projectdoc.doctype.common.title");
      refs.add(new DocumentPropertyRef(delegatePropertiesDocument.getSpaceKey(),
          delegatePropertiesDocument.getDisplayTitle(), titleName).toString());

      final String spaceKeyName = i18n.getText("projectdoc.doctype.common.spaceKey");
      refs.add(new DocumentPropertyRef(delegatePropertiesDocument.getSpaceKey(),
          delegatePropertiesDocument.getDisplayTitle(), spaceKeyName).toString());
    }
  }

  /**
   * Scans the page content for documents referenced directly through phantom references. For each
   * one it adds a document-level reference and loads that document's properties through a helper
   * bound to the current document. The helper uses a conversion context copied from the current
   * one but created for the referenced page.
   */
  private void provideSupplyProperties(final I18NBean i18n, final Set<String> refs,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument,
      final AbstractPage page, final ConversionContext conversionContext,
      final FragmentRenderer renderer) {
    // These three helpers are created fresh on each call and are not kept between calls.
    final ArtificialPropertiesSuppliedProvider provider =
        new ArtificialPropertiesSuppliedProvider(spaceAdminCenter, spaceManager, pageManager,
            attachmentManager, documentService, renderer);

    final DocumentPropertyFetcher fetcher =
        new DocumentPropertyFetcher(spaceAdminCenter, documentService, spaceManager,
            pageManager, attachmentManager);
    // This helper is bound to the current document and is used to load properties from each
    // referenced document.
    final SupplyPropertiesParserHelper documentsSupply = SupplyPropertiesParserHelper
        .byDocument(spaceAdminCenter, projectdocDocument, fetcher, renderer);

    // The page content as a jsoup element, which the provider scans for phantom references.
    final Element jsoupDocument = confluenceDocument.getContentAsElement();
    final List<ArtificialPropertiesSuppliedProvider.IdReferencedDocument> supplyPropertiesDocuments =
        provider.renderDirectPhantomReference(i18n, conversionContext, page, jsoupDocument);
    for (ArtificialPropertiesSuppliedProvider.IdReferencedDocument idRefDocument : supplyPropertiesDocuments) {
      final PropertiesDocument document = idRefDocument.getDocument();
      // The two-argument reference names the whole document, unlike the property-level references
      // built in renderDocumentRefsForDocument.
      final Diff.Ref ref =
          new Diff.Ref(document.getSpaceKey(), document.getDisplayTitle());
      final String refString = EncodingUtils.htmlDecode(ref.toString());
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Adding to artificial property 'DocumentPropertyRefs' (delegate): "
                + refString);
      }
      // It goes into the same shared set, so a document already referenced elsewhere is not listed
      // twice.
      refs.add(refString);

      // The id under which the page refers to this document, passed on to the property loader.
      final String id = idRefDocument.getId();
      // A copy of the current context, retargeted to the referenced document's page, so its
      // properties are loaded in that page's context.
      final ConversionContext referencedDocumentConversionContext =
          CopyConversionContextHelper.createFromContext(conversionContext)
              .create(document.getPage());

      documentsSupply.loadDocumentPropertiesFromDocument(i18n, id,
          referencedDocumentConversionContext, document);
    }
  }
}
