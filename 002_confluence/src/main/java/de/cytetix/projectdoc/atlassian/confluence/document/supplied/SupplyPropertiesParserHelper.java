/*
 * Reads supplier macros from a parsed page body and copies the properties marked with the supply
 * control from the supplying documents into a target, tagging them with supplied or unsupplied
 * controls. The factory used picks the target, either a PropertyTracker or a ProjectdocDocument,
 * and loadDocumentPropertiesFromDocument writes to whichever one is set. handleSuppliedByDocuments
 * drives the work: linked documents supply their own properties, while named properties are
 * followed to the documents they link, and those documents supply theirs. The CSS queries,
 * calcPropertyNames and calcIdFromMacro are static and also used by
 * ArtificialPropertiesSuppliedProvider.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.supplied;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.DocumentPropertyFetcher;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SupplyPropertiesParserHelper
{
    /**
     * Matches structured macros whose name is exactly one of the two supplier macro names. The
     * anchors stop longer names that contain them from matching.
     */
    public static final String CSSQUERY_SUPPLIER_DOCUMENT_MACROS = "ac|structured-macro"
            + "[ac:name~=^(projectdoc-properties-supplier-from-documents-macro|projectdoc-aspect-properties-macro)$]";

    /**
     * Selects a supplier-properties parameter that is a direct child of a supplier macro.
     */
    public static final String CSSQUERY_SUPPLIER_PROPERTIES = "ac|structured-macro"
            + "[ac:name~=^(projectdoc-properties-supplier-from-documents-macro|projectdoc-aspect-properties-macro)$]"
            + " > ac|parameter[ac:name=supplier-properties]";

    /**
     * Selects an id parameter that is a direct child of a supplier macro.
     */
    public static final String CSSQUERY_SUPPLIER_ID = "ac|structured-macro"
            + "[ac:name~=^(projectdoc-properties-supplier-from-documents-macro|projectdoc-aspect-properties-macro)$]"
            + " > ac|parameter[ac:name=id]";

    private final SpaceAdminCenter spaceAdminCenter;

    /**
     * The target when built by byTracker; null when built by byDocument.
     */
    private final PropertyTracker tracker;

    /**
     * The target when built by byDocument; null when built by byTracker.
     * loadDocumentPropertiesFromDocument dereferences it whenever tracker is null, so a helper
     * built with neither would fail there.
     */
    private final ProjectdocDocument document;

    /**
     * Resolves page references and page documents. Its getProjectdocDocumentService result is also
     * handed to RenderingPropertiesDocument.
     */
    private final DocumentPropertyFetcher documentService;

    private final FragmentRenderer renderer;

    private SupplyPropertiesParserHelper(
            final SpaceAdminCenter spaceAdminCenter,
            final PropertyTracker tracker, final ProjectdocDocument document,
            final DocumentPropertyFetcher documentService,
            final FragmentRenderer renderer)
    {
        this.spaceAdminCenter = spaceAdminCenter;
        this.tracker = tracker;
        this.document = document;
        this.documentService = documentService;
        this.renderer = renderer;
    }

    /**
     * Helper that records supplied properties in the tracker, each new one at a position.
     */
    public static SupplyPropertiesParserHelper byTracker(
            final SpaceAdminCenter spaceAdminCenter,
            final PropertyTracker tracker,
            final DocumentPropertyFetcher documentService,
            final FragmentRenderer renderer)
    {
        return new SupplyPropertiesParserHelper(spaceAdminCenter, tracker,
                null, documentService, renderer);
    }

    /**
     * Helper that writes supplied properties straight into the given document. Positions are
     * counted but have no effect on it.
     */
    public static SupplyPropertiesParserHelper byDocument(
            final SpaceAdminCenter spaceAdminCenter,
            final ProjectdocDocument document,
            final DocumentPropertyFetcher documentService,
            final FragmentRenderer renderer)
    {
        return new SupplyPropertiesParserHelper(spaceAdminCenter, null,
                document, documentService, renderer);
    }

    /**
     * Processes every supplier macro in macroBodyDoc and returns the next free tracker position.
     * Only properties supplied directly by linked documents advance that position. Properties
     * reached through named properties are loaded with positions starting at zero, and the result
     * does not count them. Example: starting at 5, one linked document that supplies two new
     * properties returns 7.
     */
    public int handleSuppliedByDocuments(final I18NBean i18n,
            final Page page, final Element macroBodyDoc,
            final int positionTracker)
    {
        int nextPosition = positionTracker;

        final Elements macroElements = macroBodyDoc
                .select(CSSQUERY_SUPPLIER_DOCUMENT_MACROS);
        if (macroElements != null)
        {
            for (final Element macroElement : macroElements)
            {
                final Element documentRefsElement = JSoupUtils
                        .getChildElementsByTagAndAttribute(macroElement,
                                "ac:parameter", "ac:name", "supplier-documents")
                        .first();

                final String[] propertyNames = calcPropertyNames(i18n,
                        macroElement);

                if (documentRefsElement != null)
                {
                    // Computed once per macro and shared by all its links; it ends up in the
                    // supplied:<id> control.
                    final String id = calcIdFromMacro(macroElement);
                    for (final Element link : documentRefsElement.children())
                    {
                        final PageReferenceTitle reference = PageReferenceTitle
                                .fromConfluenceLinkElement(page, link);
                        if (reference != null)
                        {
                            // Without property names, each linked document supplies its own
                            // supply-controlled properties.
                            if (propertyNames.length == 0)
                            {
                                // A link whose title and space key both equal the current page's
                                // is skipped before any fetch.
                                if (isNotSelf(page, reference))
                                {
                                    final PropertiesDocument document = documentService
                                            .fetchDocument(reference);

                                    // A second self check, made by document id after resolution.
                                    if (document != null
                                            && document.getDocumentId() != page
                                                    .getId())
                                    {
                                        final Page documentPage = document
                                                .getPage();
                                        // Properties render in the supplying page's context when
                                        // that page is known, else in the current page's context.
                                        final ConversionContext conversionContext = documentPage != null
                                                ? CopyConversionContextHelper
                                                        .createFrom(documentPage)
                                                : CopyConversionContextHelper
                                                        .createFrom(page);
                                        nextPosition = loadDocumentPropertiesFromDocument(
                                                i18n, id, conversionContext,
                                                document, nextPosition);
                                    }
                                }
                            }
                            else
                            {
                                // With property names, the linked document's named properties are
                                // followed to the documents they reference. A null document is
                                // passed on, and handleDocument does nothing with it.
                                if (isNotSelf(page, reference))
                                {
                                    final PropertiesDocument referencedDocument = documentService
                                            .fetchDocument(reference);
                                    final Page referencePage = referencedDocument != null
                                            ? referencedDocument.getPage()
                                            : null;
                                    final ConversionContext conversionContext = referencePage != null
                                            ? CopyConversionContextHelper
                                                    .createFrom(referencePage)
                                            : CopyConversionContextHelper
                                                    .createFrom(page);
                                    handleDocument(i18n, conversionContext, page, referencedDocument,
                                            propertyNames, id);
                                }
                            }
                        }
                    }
                }
                else if (propertyNames.length > 0)
                {
                    final String id = calcIdFromMacro(macroElement);

                    // No supplier-documents parameter, so the current page itself carries the
                    // named properties. For the page being tracked, this is a temporary copy taken
                    // from the tracker; for any other page, it is the stored document.
                    final PropertiesDocument document = calcTemporaryPropertiesDocument(
                            page);
                    final ProjectdocDocumentCache cache = RequestThreadLocal
                            .getCache();
                    // When a request cache exists, the document id is marked local and its
                    // projectdoc document is added before any property is followed.
                    if (cache != null && document != null)
                    {
                        cache.addLocalDocumentId(document.getDocumentId());
                        cache.add(document.getProjectdocDocument());
                    }

                    final ConversionContext conversionContext = CopyConversionContextHelper
                            .createFrom(page);
                    handleDocument(i18n, conversionContext, page, document,
                            propertyNames, id);
                }
            }
        }

        return nextPosition;
    }

    /**
     * False only when both title and space key match. A reference to Home in space DOC made from
     * page Home in DOC is self; Home in OPS is not. Objects.equals treats two nulls as equal.
     */
    private static boolean isNotSelf(final Page page,
            final PageReferenceTitle reference)
    {
        return !Objects.equals(reference.getPageTitle(),
                page.getDisplayTitle())
                || !Objects.equals(reference.getSpaceKey(),
                        page.getSpaceKey());
    }

    /**
     * Returns the document that holds the page's named properties, or null when the tracker yields
     * no temporary copy.
     */
    @Nullable
    private PropertiesDocument calcTemporaryPropertiesDocument(final Page page)
    {
        final PropertiesDocument propertiesDocument;
        if (isNew(page))
        {
            // The page being tracked takes its properties from the tracker's temporary copy rather
            // than from storage.
            final ProjectdocDocument tempCopy = tracker
                    .createTemporaryDocumentCopy();
            if (tempCopy == null)
            {
                return null;
            }

            propertiesDocument = createTemporaryDocumentCopy(page, tempCopy);
        }
        else
        {
            // Every other page, and every page when the helper has no tracker, is fetched from
            // storage without a space key.
            propertiesDocument = documentService.fetchDocument(page, null);
        }
        return propertiesDocument;
    }

    private PropertiesDocument createTemporaryDocumentCopy(final Page page,
            final ProjectdocDocument temporaryDocumentCopy)
    {
        final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
                page);
        final PropertiesDocument document = new PropertiesDocument(
                confluenceDocument, temporaryDocumentCopy);
        return document;
    }

    /**
     * True only with a tracker whose document id equals the page id, so always false for helpers
     * built by byDocument.
     */
    private boolean isNew(final Page page)
    {
        return tracker != null && tracker.getDocumentId() == page.getId();
    }

    /**
     * Text of the macro's first direct id parameter, or the empty string when it has none.
     * loadDocumentPropertiesFromDocument treats a blank id as no id.
     */
    public static String calcIdFromMacro(final Element macroElement)
    {
        final Element idElement = JSoupUtils
                .getChildElementsByTagAndAttribute(macroElement,
                        "ac:parameter", "ac:name",
                        "id")
                .first();
        final String id = idElement != null ? idElement.text() : "";
        return id;
    }

    /**
     * For each named property of referencedDocument that is not blank, renders it in
     * conversionContext. Then, for every document the property links to, it loads that document's
     * supply-controlled properties in a context derived for the linked page. Does nothing when
     * referencedDocument is null. Loading goes through the public overload, so tracker positions
     * restart at zero for each linked document.
     */
    private void handleDocument(final I18NBean i18n,
            final ConversionContext conversionContext, final Page page,
            final PropertiesDocument referencedDocument,
            final String[] propertyNames, final String id)
    {
        if (referencedDocument != null)
        {
            for (final String propertyName : propertyNames)
            {
                final DocumentProperty property = referencedDocument
                        .getProperty(propertyName);
                if (!DocumentProperty.isBlankOriginal(property))
                {
                    property.renderAndSet(conversionContext, renderer);

                    for (final PageReference referencedDocumentReference : LinkUtils
                            .calcPageReferences(page, property))
                    {
                        final PropertiesDocument propertyReferencedDocument = documentService
                                .fetchDocument(referencedDocumentReference);
                        if (propertyReferencedDocument != null)
                        {
                            // A context derived from the current one and retargeted to the
                            // referenced document's page.
                            final ConversionContext referencedDocumentConversionContext = CopyConversionContextHelper
                                    .createFromContext(conversionContext)
                                    .create(propertyReferencedDocument
                                            .getPage());
                            loadDocumentPropertiesFromDocument(i18n, id,
                                    referencedDocumentConversionContext,
                                    propertyReferencedDocument);
                        }
                    }
                }
            }
        }
    }

    /**
     * One localized text becomes the only default name for aspect macros. It is looked up even
     * when the macro lists its own names.
     */
    public static String[] calcPropertyNames(final I18NBean i18n,
            final Element macroBodyDoc)
    {
        final String defaults = i18n
                .getText("projectdoc.doctype.common.aspects");

        return calcPropertyNames(macroBodyDoc, new String[] { defaults });
    }

    /**
     * A non-blank supplier-properties parameter is split at commas by Utils.splitByComma.
     * Otherwise an aspect macro gets the defaults, and any other macro gets an empty array.
     */
    public static String[] calcPropertyNames(final Element macroBodyDoc,
            final String defaults[])
    {
        // select also searches nested elements, so the first match in document order is used.
        final Elements propertyElements = macroBodyDoc
                .select(CSSQUERY_SUPPLIER_PROPERTIES);
        final Element propertyElement = propertyElements.first();
        if (propertyElement != null)
        {
            final String propertyNamesString = propertyElement.text();
            if (StringUtils.isNotBlank(propertyNamesString))
            {
                final String[] propertyNames = Utils
                        .splitByComma(propertyNamesString);

                return propertyNames;
            }
        }

        // macroBodyDoc must be the macro element itself here, because its own ac:name decides
        // whether the defaults apply.
        if ("projectdoc-aspect-properties-macro"
                .equals(macroBodyDoc.attr("ac:name")))
        {
            return defaults;
        }

        return new String[0];
    }

    /**
     * Public entry that starts tracker positions at zero and drops the returned next position.
     */
    public void loadDocumentPropertiesFromDocument(final I18NBean i18n,
            final String id, final ConversionContext conversionContext,
            final PropertiesDocument document)
    {
        loadDocumentPropertiesFromDocument(i18n, id, conversionContext,
                document, 0);
    }

    /**
     * Renders document into a RenderingPropertiesDocument and copies each property that has the
     * supply control to the target. With a tracker, the first supplier of a name wins, and only
     * newly added properties take a position. Without a tracker, a missing or already supplied
     * property is overwritten, so the last supplier wins there. In both cases, a property already
     * present without the supplied control keeps its value and only gains unsupplied controls.
     * Returns the position after the last one used.
     */
    private int loadDocumentPropertiesFromDocument(final I18NBean i18n,
            final String id, final ConversionContext conversionContext,
            final PropertiesDocument document, final int positionStart)
    {
        int nextPosition = positionStart;

        final RenderingPropertiesDocument renderingDocument = RenderingPropertiesDocument
                .create(spaceAdminCenter, i18n, document, conversionContext,
                        renderer,
                        documentService.getProjectdocDocumentService());

        for (final DocumentProperty property : renderingDocument)
        {
            if (property.hasControl("supply"))
            {
                final String propertyControls = property.getControlsAsString();
                // For id team the controls gain supplied and supplied:team; for a blank id, only
                // supplied.
                final String newControls = StringUtils.isBlank(id)
                        ? PropertyControls.appendControl(propertyControls,
                                "supplied")
                        : PropertyControls.appendControl(propertyControls,
                                "supplied", "supplied:" + id);
                final String propertyName = property.getName();
                if (tracker != null)
                {
                    if (!tracker.hasProperty(propertyName))
                    {
                        // Each new name takes the current position and advances it. Starting at 3
                        // with two new properties, they take 3 and 4, and 5 is returned.
                        tracker.property(property, newControls, nextPosition++);
                    }
                    else if (!tracker.hasControl(propertyName, "supplied"))
                    {
                        // The tracked property keeps its value and is only marked unsupplied, with
                        // this supplier's id when one is present.
                        final String controls = unsuppliedControls(id,
                                propertyControls);
                        tracker.addControls(propertyName, controls);
                    }
                }
                else
                {
                    // Document target: the current property decides between marking it unsupplied
                    // and overwriting it.
                    final DocumentProperty currentProperty = this.document
                            .getProperty(propertyName);
                    if (currentProperty != null
                            && !currentProperty.hasControl("supplied"))
                    {
                        if (!currentProperty.hasControl("supplied"))
                        {
                            final String controls = unsuppliedControls(id,
                                    propertyControls);
                            this.document.addControls(propertyName, controls);
                        }
                    }
                    else
                    {
                        // Missing or already supplied, so the supplier's original, normalized and
                        // rendered values replace it, together with the new controls.
                        this.document.put(propertyName,
                                property.getOriginalValue(),
                                property.getNormalizedOriginalValue(),
                                property.getRenderedValue(),
                                property.getNormalizedRenderedValue(),
                                newControls);
                    }
                }
            }
        }

        return nextPosition;
    }

    /**
     * Appends unsupplied and, for a non-blank id, unsupplied:<id> to the supplying property's
     * controls. For id team that adds unsupplied and unsupplied:team.
     */
    private String unsuppliedControls(final String id,
            final String propertyControls)
    {
        final String controls = StringUtils.isBlank(id)
                ? PropertyControls.appendControl(propertyControls,
                        "unsupplied")
                : PropertyControls.appendControl(propertyControls,
                        "unsupplied", "unsupplied:" + id);
        return controls;
    }
}
