package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.MacroFinder;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to detect projectdoc documents.
 */
public class ProjectdocPageHelper {
    // fields =================================================================

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProjectdocPageHelper.class);

    /**
     * Handler to analyse the XHTML fragment of a content.
     */
    private final XhtmlContentHandler xhtmlContentNoMetrics;

    /**
     * Handler to access the project document markers.
     */
    private final ProjectdocMarkerSupport contentMarkerSupport;

    /**
     * If set to {@code true}, the component cannot be used to add markers, but
     * only to detect projectdoc pages.
     */
    private final boolean readOnlyMode;

    // operations =============================================================

    /**
     * Normally {@link #writeMode(XhtmlContentHandler, ProjectdocMarkerSupport)}
     * should be used.
     *
     * @param xhtmlContent the handler to analyse XHTML content of a
     *            {@link Content}.
     * @param contentMarkerSupport support for the projectdoc marker to mark
     *            document pages.
     */
    @Deprecated
    public ProjectdocPageHelper(final XhtmlContentHandler xhtmlContent,
                                final ProjectdocMarkerSupport contentMarkerSupport) {
        // Delegates with read-only mode off, so a helper built this way behaves exactly like one
        // from writeMode and may add markers to pages.
        this(xhtmlContent, contentMarkerSupport, false);
    }

    /**
     * All public creation paths end here; readOnlyMode is fixed for the lifetime of the helper.
     */
    private ProjectdocPageHelper(final XhtmlContentHandler xhtmlContent,
                                 final ProjectdocMarkerSupport contentMarkerSupport,
                                 final boolean readOnlyMode) {
        this.xhtmlContentNoMetrics = xhtmlContent;
        this.contentMarkerSupport = contentMarkerSupport;
        this.readOnlyMode = readOnlyMode;
    }

    /**
     * Creates a helper in write-mode.
     *
     * @param xhtmlContent the handler to analyse XHTML content of a
     *            {@link Content}.
     * @param contentMarkerSupport support for the projectdoc marker to mark
     *            document pages.
     * @return an instance of this helper in write-mode.
     */
    public static ProjectdocPageHelper writeMode(final XhtmlContentHandler xhtmlContent,
                                                 final ProjectdocMarkerSupport contentMarkerSupport) {
        return new ProjectdocPageHelper(xhtmlContent, contentMarkerSupport, false);
    }

    /**
     * Creates a helper in read-only mode.
     *
     * @param xhtmlContent the handler to analyse XHTML content of a
     *            {@link Content}.
     * @param contentMarkerSupport support for the projectdoc marker to mark
     *            document pages.
     * @return an instance of this helper in read-only mode.
     */
    public static ProjectdocPageHelper readOnlyMode(
            final XhtmlContentHandler xhtmlContent,
            final ProjectdocMarkerSupport contentMarkerSupport) {
        return new ProjectdocPageHelper(xhtmlContent, contentMarkerSupport, true);
    }

    /**
     * Retrieves the project document page from the content in the event.
     *
     * @param event the event to retrieve the document page for.
     * @return the page in the event or {@code null} if the content is not a
     *         project document page.
     */
    @Nullable
    public Page fetchProjectdocPage(final ContentEvent event) {
        // No null check: an event without content reaches internalProjectdocPage, which
        // dereferences the entity when logging at debug level.
        final ContentEntityObject entity = event.getContent();
        return fetchProjectdocPage(entity);
    }

    /**
     * Checks if the specified entity is a project document page.
     *
     * @param entity the entity to check.
     * @return {@code true} if the entity is a project document page,
     *         {@code false} otherwise.
     */
    public boolean isProjectdocDocument(final ContentEntityObject entity) {
        return fetchProjectdocPage(entity) != null;
    }

    /**
     * Checks if the specified entity is a project document page.
     *
     * @param entity the entity to check.
     * @param entityHasDocumentProperties if set to {@code true}, the entity is
     *            known to contain document properties.
     * @return {@code true} if the entity is a project document page,
     *         {@code false} otherwise.
     */
    public boolean isProjectdocDocument(final ContentEntityObject entity,
            final boolean entityHasDocumentProperties) {
        // Passing true skips parsing the page body and goes straight to ensuring the marker when
        // the page is not yet marked.
        return internalProjectdocPage(entity, entityHasDocumentProperties) != null;
    }

    /**
     * Retrieves the page in the specified entity and checks if it is
     * labelled as a project document page.
     *
     * @param entity the entity to retrieve the document page for.
     * @return the page in the event or {@code null} if the content is not a
     *         project document page.
     */
    @Nullable
    public Page fetchProjectdocPage(final ContentEntityObject entity) {
        return internalProjectdocPage(entity, false);
    }

    /**
     * Decides in order: not a page gives null; an existing marker wins without any parsing;
     * otherwise the caller's hint or a body scan for the properties marker macro decides. Only the
     * last two branches may write a marker, and only in write mode.
     */
    @Nullable
    private Page internalProjectdocPage(final ContentEntityObject entity,
                                        final boolean entityHasDocumentProperties) {
        if (entity instanceof Page == false) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Entity '{}' in event is not a page.", entity.getId());
            }

            return null;
        }

        final Page page = (Page) entity;

        // Checked first because reading the marker is cheaper than parsing the XHTML body with
        // hasDocumentProperties.
        if (contentMarkerSupport.hasProjectdocMarker(page)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Page '{}' is labelled with 'projectdoc'.", entity.getId());
            }
        } else if (entityHasDocumentProperties) {
            // The caller vouches for document properties, so the body is not parsed before the
            // marker is added.
            ensureMarker(page);
        } else if (hasDocumentProperties(page)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Page '{}' has projectdoc properties.", entity.getId());
            }

            ensureMarker(page);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Page '{}' is not a projectdoc document.", entity.getId());
            }

            // Only a page with neither a marker nor document properties is rejected.
            return null;
        }

        return page;
    }

    /**
     * In read-only mode this does nothing, yet the page is still returned as a projectdoc page by
     * the caller.
     */
    private void ensureMarker(final Page page) {
        if (!readOnlyMode) {
            contentMarkerSupport.ensureProjectdocDocumentMarkerOn(page);

            if (LOG.isDebugEnabled()) {
                // Reads the marker back only for the debug message, so the extra lookup costs
                // nothing when debug is off.
                final boolean isLabelled = contentMarkerSupport.hasProjectdocMarker(page);
                LOG.debug("Page '{}' is now labelled with 'projectdoc': {}",
                        page.getId(), isLabelled);
            }
        }
    }

    /**
     * Checks if the specified page contains an the document properties marker
     * macro.
     *
     * @param page the page to check.
     * @return {@code true} if the page contains the marker, {@code false}
     *         otherwise.
     */
    public boolean hasDocumentProperties(final Page page) {
        // The finder collects occurrences of the macro with this name while the body's macro
        // definitions are walked.
        final MacroFinder handler =
                new MacroFinder("projectdoc-properties-marker");
        final ConversionContext conversionContext =
                new DefaultConversionContext(page.toPageContext());
        // Both failure kinds are only logged; matches found before the exception still count, so a
        // partly broken body can still return true.
        try {
            xhtmlContentNoMetrics.handleMacroDefinitions(page.getBodyAsString(), conversionContext,
                    handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
        } catch (final XhtmlException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "Cannot handle macro definitions for fragment '{}' of page {}.{} ({}): {}",
                        page.getBodyAsString(), page.getSpaceKey(),
                        page.getDisplayTitle(), page.getId(), e.getMessage());
            }
        } catch (final RuntimeException e) {
            // Runtime failures are logged at error level with the stack trace, while XHTML
            // failures are logged only at debug level.
            if (LOG.isErrorEnabled()) {
                LOG.error("Stopped parsing of page " + page.getSpaceKey() + "."
                                + page.getDisplayTitle() + "'s (" + page.getId()
                                + ") body due to exception."
                                + " Please check the validity of that page.",
                        e);
            }
        }

        if (handler.hasMatches()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Page '{}' contains document properties marker macro.",
                        page.getId());
            }

            return true;
        }

        return false;
    }

}
