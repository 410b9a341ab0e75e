package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Provides convenient access to the documents.
 */
public final class DocumentHelper {
    private final ProjectdocUser user;
    private final SpaceAdminCenter spaceAdminCenter;
    private final PageManager pageManager;
    private final ProjectdocDocumentService documentService;
    private final CoreMacroServices core;

    // ///////////////////////////////////////////////////////////////////////
    // construction
    // ///////////////////////////////////////////////////////////////////////

    private DocumentHelper(final CoreMacroServices core) {
        this.core = core;
        this.user = core.getUser();
        this.spaceAdminCenter = core.getSpaceAdminCenter();
        this.pageManager = core.getPageManager();
        this.documentService = core.getStoreService();
    }

    /**
     * Creates a new helper using the given core services.
     *
     * @param core the core macro services of Projectdoc.
     * @return the new helper.
     */
    public static DocumentHelper create(final CoreMacroServices core) {
        return new DocumentHelper(core);
    }

    /**
     * Loads the Projectdoc document and properties for the Confluence page with
     * the given identifier.
     *
     * @param id the identifier of a Confluence page.
     * @return the associated Projectdoc document; {@code null} if none could be
     *         found or the user is not allowed to view it.
     */
    public PropertiesDocument fetchDocument(final Long id) {
        // Throws NullPointerException on a null id; a missing page or an unreadable document
        // yields null.
        final Page page = pageManager.getPage(id.longValue());
        if (page != null) {
            final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);
            final ConversionContext conversionContext = confluenceDocument.createContext();
            final PropertiesLoadContext loadContext = PropertiesLoadContext.createWithContext(conversionContext);
            // Loads uncached so properties reflect the current page content.
            final ProjectdocDocument document = documentService.getUncachedDocumentFor(spaceAdminCenter,
                    confluenceDocument, loadContext);
            if (document != null) {
                final PropertiesDocument propertiesDocument =
                        new PropertiesDocument(confluenceDocument, document);
                // Properties are rendered only after the view permission check passes; otherwise
                // null is returned as if the page did not exist.
                if (user.hasPermissionsToView(propertiesDocument)) {
                    renderAllProperties(conversionContext, document);
                    return propertiesDocument;
                }
            }
        }
        return null;
    }

    /**
     * Renders all properties for viewing.
     *
     * @param conversionContext the context used for generating content.
     * @param document the document holding the properties.
     */
    public void renderAllProperties(final ConversionContext conversionContext,
                                     final ProjectdocDocument document) {
        final PropertiesDocumentCreator creator =
                new PropertiesDocumentCreator(core);
        for (final DocumentProperty property : document.getProperties()) {
            final boolean delayedRendering = property.isUnrendered()
                    || property.hasAnyControl("no-property",
                    "implied-no-property");
            if (delayedRendering) {
                property.renderForView(conversionContext, creator);
            }
        }
        for (final DocumentProperty property : document.getProperties()) {
            final boolean delayedRendering = property.isUnrendered();
            if (delayedRendering) {
                property.renderForView(conversionContext, creator);
            }
        }
    }

}
