/*
 * Collects the documents that a page's supplier macros point at, pairs each with the macro's id,
 * and reports the links to a phantom reference handler. The page body is parsed into a jsoup tree
 * and the supplier macros are selected from it. For each macro, a fresh DocumentPropertyFetcher
 * resolves the linked documents and, when property names are given, the documents those properties
 * reference. Results build up in one list in macro, link, property and reference order, and
 * duplicates are kept. Most injected managers are only passed on to the fetcher and the handler,
 * and the renderer is used only when a macro has no supplier documents.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.supplied;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.PhantomReferenceHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DocumentPropertyFetcher;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Keeps only final references to its collaborators. The fetchers, handlers and result list are
 * created inside each call.
 */
public class ArtificialPropertiesSuppliedProvider
{
    private final SpaceAdminCenter spaceAdminCenter;

    private final SpaceManager spaceManager;

    private final PageManager pageManager;

    private final AttachmentManager attachmentManager;

    private final ProjectdocDocumentService documentService;

    /**
     * Used only in handlePropertyNames, where property values of the page's own document are
     * rendered in place.
     */
    private final FragmentRenderer renderer;

    public ArtificialPropertiesSuppliedProvider(
            final SpaceAdminCenter spaceAdminCenter,
            final SpaceManager spaceManager, final PageManager pageManager,
            final AttachmentManager attachmentManager,
            final ProjectdocDocumentService documentService,
            final FragmentRenderer renderer)
    {
        this.spaceAdminCenter = spaceAdminCenter;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.documentService = documentService;
        this.renderer = renderer;
    }

    /**
     * One result entry: a resolved document paired with the id parameter of the supplier macro
     * that led to it. Ids from calcIdFromMacro are empty text, not null, when the macro has no id
     * parameter.
     */
    public static final class IdReferencedDocument
    {
        @Nullable
        private final String id;

        private final PropertiesDocument document;

        private IdReferencedDocument(@Nullable final String id,
                final PropertiesDocument document)
        {
            this.id = id;
            this.document = document;
        }

        @Nullable
        public String getId()
        {
            return id;
        }

        public PropertiesDocument getDocument()
        {
            return document;
        }

        /**
         * Debug form. For example, id team and a document titled Roadmap with document id 42 give
         * team => Roadmap (42).
         */
        @Override
        public String toString()
        {
            return id + " => " + document.getDisplayTitle() + " ("
                    + document.getDocumentId() + ")";
        }
    }

    /**
     * Parses the page's stored body with ConfluenceDocumentParserHelper and delegates. A caller
     * that already holds the parsed tree can call the other overload directly and skip this parse.
     */
    public List<IdReferencedDocument> renderDirectPhantomReference(
            final I18NBean i18n, final ConversionContext conversionContext,
            final Page page)
    {
        final Element jsoupDocument = ConfluenceDocumentParserHelper
                .parseForXmlBody(page.getBodyAsString());
        final List<IdReferencedDocument> documents = renderDirectPhantomReference(
                i18n, conversionContext, page, jsoupDocument);
        return documents;
    }

    /**
     * Walks every supplier macro in the parsed body. With a supplier-documents parameter, each
     * link is resolved. With property names, the documents referenced by those properties are
     * collected and reported per property; without them, the linked document itself is collected
     * unless it is the current page. Without that parameter, the page's own document supplies the
     * referenced documents, and no phantom report is made. Returns an empty list when no macro
     * matches.
     */
    public List<IdReferencedDocument> renderDirectPhantomReference(
            final I18NBean i18n, final ConversionContext conversionContext,
            final AbstractPage page, final Element jsoupDocument)
    {
        // The capacity of 32 only presizes the list, which grows as needed.
        final List<IdReferencedDocument> documents = new ArrayList<IdReferencedDocument>(
                32);

        final Elements macroElements = jsoupDocument
                .select(SupplyPropertiesParserHelper.CSSQUERY_SUPPLIER_DOCUMENT_MACROS);

        for (final Element macroElement : macroElements)
        {
            // A new fetcher for each macro, shared by all lookups for that macro's links and
            // properties.
            final DocumentPropertyFetcher fetcher = new DocumentPropertyFetcher(
                    spaceAdminCenter, documentService, spaceManager,
                    pageManager, attachmentManager);

            // Empty array for a documents macro without supplier-properties. An aspect macro
            // without it falls back to the localized default names.
            final String[] propertyNames = SupplyPropertiesParserHelper
                    .calcPropertyNames(i18n, macroElement);

            // Only the first supplier-documents parameter counts, and its child elements are read
            // as links to the supplying documents.
            final Element documentRefsElement = JSoupUtils
                    .getChildElementsByTagAndAttribute(macroElement,
                            "ac:parameter", "ac:name", "supplier-documents")
                    .first();
            if (documentRefsElement != null)
            {
                // One handler per macro, shared by every link of that macro, whether the link
                // resolves or not.
                final PhantomReferenceHandler phantomReferenceHandler = PhantomReferenceHandler
                        .renderDirectPhantomReference(pageManager);

                for (final Element link : documentRefsElement.children())
                {
                    // Null when the child cannot be read as a page link; that case goes to the
                    // else branch below.
                    final PageReferenceTitle reference = PageReferenceTitle
                            .fromConfluenceLinkElement(page, link);
                    if (reference != null)
                    {
                        final PropertiesDocument referencedDocument = fetcher
                                .fetchDocument(reference);
                        if (referencedDocument != null)
                        {
                            final String id = SupplyPropertiesParserHelper
                                    .calcIdFromMacro(macroElement);

                            // With named properties, the linked document only carries the links.
                            // Each property value is followed to the documents it references, and
                            // every resolved one is both collected and reported under that
                            // property name.
                            if (propertyNames.length > 0)
                            {
                                for (final String propertyName : propertyNames)
                                {
                                    final DocumentProperty property = referencedDocument
                                            .getProperty(propertyName);
                                    // Properties for which isBlankOriginal holds contribute
                                    // nothing.
                                    if (!DocumentProperty
                                            .isBlankOriginal(property))
                                    {
                                        for (final PageReference referencedDocumentReference : LinkUtils
                                                .calcPageReferences(page,
                                                        property))
                                        {
                                            final PropertiesDocument propertyReferencedDocument = fetcher
                                                    .fetchDocument(referencedDocumentReference);

                                            if (propertyReferencedDocument != null)
                                            {
                                                documents
                                                        .add(new IdReferencedDocument(
                                                                id,
                                                                propertyReferencedDocument));
                                                phantomReferenceHandler
                                                        .renderDirectPhantomReference(
                                                                conversionContext,
                                                                reference,
                                                                propertyReferencedDocument,
                                                                propertyName);
                                            }
                                        }
                                    }
                                }
                            }
                            else if (page.getId() != referencedDocument
                                    .getDocumentId())
                            {
                                // Without property names, the linked document itself is the
                                // result. A link back to the current page is skipped by comparing
                                // the page id with the document id.
                                documents.add(new IdReferencedDocument(id,
                                        referencedDocument));
                                phantomReferenceHandler
                                        .renderDirectPhantomReference(
                                                conversionContext, reference,
                                                referencedDocument,
                                                propertyNames);
                            }
                        }
                    }
                    else
                    {
                        // An unreadable link is still passed to the handler, with null reference
                        // and null document and the macro's property names.
                        phantomReferenceHandler.renderDirectPhantomReference(
                                conversionContext, null,
                                (ConfluenceDocument) null, propertyNames);
                    }
                }
            }
            else if (propertyNames != null && propertyNames.length > 0)
            {
                // No supplier-documents parameter, so the current page's own document is fetched
                // with the conversion context's space key and its named properties are followed
                // instead.
                final PropertiesDocument document = fetcher.fetchDocument(page,
                        conversionContext.getSpaceKey());
                if (document != null)
                {
                    final String id = SupplyPropertiesParserHelper
                            .calcIdFromMacro(macroElement);
                    handlePropertyNames(conversionContext, page, document,
                            fetcher, documents, propertyNames, id);
                }
            }
        }

        return documents;
    }

    /**
     * For each named property of document that is not blank, the property is first rendered with
     * the renderer. Every document the property references that the fetcher resolves is then
     * collected under the macro id. Unlike the supplier-documents branch, it makes no phantom
     * reference report.
     */
    private void handlePropertyNames(final ConversionContext conversionContext,
            final AbstractPage page, final PropertiesDocument document,
            final DocumentPropertyFetcher fetcher,
            final List<IdReferencedDocument> documents,
            final String[] propertyNames, final String id)
    {
        for (final String propertyName : propertyNames)
        {
            final DocumentProperty property = document.getProperty(propertyName);
            if (!DocumentProperty.isBlankOriginal(property))
            {
                // The property is rendered and stored through renderAndSet before its page
                // references are read.
                property.renderAndSet(conversionContext, renderer);

                for (final PageReference referencedDocumentReference : LinkUtils
                        .calcPageReferences(page, property))
                {
                    final PropertiesDocument propertyReferencedDocument = fetcher
                            .fetchDocument(referencedDocumentReference);
                    if (propertyReferencedDocument != null)
                    {
                        documents.add(new IdReferencedDocument(id,
                                propertyReferencedDocument));
                    }
                }
            }
        }
    }
}
