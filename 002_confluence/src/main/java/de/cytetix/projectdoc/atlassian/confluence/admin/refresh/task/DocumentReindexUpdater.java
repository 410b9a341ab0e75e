/*
 * Re-indexes a single page by comparing its previously stored projectdoc document with one rebuilt
 * from the page's current content. The public update(Page) fetches the stored document first and
 * only goes on when one exists. It then replaces the stored document and property entities with
 * freshly built ones and diffs old against new. Any differences go to the updater together with a
 * ReindexTracker, which collects the entities to reindex afterwards. All of this runs against the
 * request-scoped cache from RequestThreadLocal: its future-request and local modes are switched
 * around the replace and persist steps, and the caches are published in a finally block before the
 * tracked entities are reindexed through the renderer.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.ProjectdocDocumentDiffer;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ReindexTracker;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.config.ProjectdocPluginConfigurationService;
import de.cytetix.projectdoc.atlassian.confluence.tools.config.ProjectdocPluginService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.IdMatcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentReindexUpdater {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentReindexUpdater.class);

    private final ProjectdocPluginConfigurationService configurationService;
    private final SpaceAdminCenter spaceAdminCenter;
    private final ProjectdocDocumentService documentService;
    private final ProjectdocDocumentUpdater updater;
    private final I18nService i18nService;
    /**
     * Used twice: as the renderer handed to the differ and as the component that reindexes each
     * scheduled entity in publishReindex.
     */
    private final DocumentUpdater renderer;

    public DocumentReindexUpdater(ProjectdocPluginConfigurationService configurationService, SpaceAdminCenter spaceAdminCenter, ProjectdocDocumentService documentService, ProjectdocDocumentUpdater updater, I18nService i18nService, DocumentUpdater renderer) {
        this.configurationService = configurationService;
        this.spaceAdminCenter = spaceAdminCenter;
        this.documentService = documentService;
        this.updater = updater;
        this.i18nService = i18nService;
        this.renderer = renderer;
    }

    public void update(final Page page) {
        final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);
        final ConversionContext conversionContext = confluenceDocument.createContext();
        // The old document must be read before the private update replaces the stored entities;
        // otherwise there would be nothing left to diff against.
        final PropertiesDocument oldDocument = fetchOldPropertiesDocument(conversionContext, confluenceDocument);
        // A page with no stored projectdoc document is skipped entirely: nothing is replaced,
        // persisted or reindexed.
        if (oldDocument != null) {
            update(oldDocument);
        }
    }

    /**
     * Returns null when the document service finds no stored document for the page in this space
     * context; otherwise it pairs that document with the page wrapper.
     */
    @Nullable
    private PropertiesDocument fetchOldPropertiesDocument(final ConversionContext conversionContext,
                                                          ConfluenceDocument confluenceDocument) {
        ProjectdocDocument oldProjectdocDocument =
                        documentService.getDocumentFor(spaceAdminCenter, confluenceDocument, conversionContext);

        if (oldProjectdocDocument != null) {
            return new PropertiesDocument(confluenceDocument,
                    oldProjectdocDocument);
        }

        return null;
    }

    private void update(final PropertiesDocument oldPropertiesDocument) {
        final ProjectdocPluginService.UpdateTraversalStrategy traversalStrategy = configurationService.createUpdateTraversalStrategy();
        final I18NBean i18n = i18nService.createI18n();

        // The page is taken back from the old properties document and wrapped again with a fresh
        // conversion context, so the rebuild and the diff of the new side use their own context; a
        // null page ends the update silently.
        final Page page = oldPropertiesDocument.getPage();
        if (page != null) {
            final ConfluenceDocument newConfluenceDocument = new PageConfluenceDocument(page);
            final ConversionContext newConversionContext = newConfluenceDocument.createContext();
            // The matcher built from this page's id is what the ReindexTracker receives, so
            // transitive handling is bounded by the page being updated.
            update(i18n, traversalStrategy.stopHandlingTransitivity(
                            page.getId()), newConfluenceDocument, newConversionContext, oldPropertiesDocument);
        }
    }

    /**
     * Returns null when no request cache is bound or the page is no longer a projectdoc document;
     * otherwise it returns the newly built document, which the caller here discards.
     */
    private ProjectdocDocument update(final I18NBean i18n, final IdMatcher stopHandlingTransitivity,
                    final ConfluenceDocument confluenceDocument,
                    final ConversionContext conversionContext, final PropertiesDocument oldDocument) {
        final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
        // Without a bound request cache nothing is replaced or persisted, and the finally block
        // below is never entered.
        if (cache == null) {
            LOG.error("Cannot run document update due to missing cache.");
            return null;
        }

        final ReindexTracker reindexTracker = new ReindexTracker(stopHandlingTransitivity);
        // Remembered so that both the intermediate restore and the finally block put the cache
        // back into the caller's mode.
        boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
        try {
            // create a temporary cache in order to detect changes in document and
            // property values
            // ensuring no values get lost due 'delete and insert' that are actually
            // not removed from the page compared to update operations
            cache.useFutureRequestCache(true);

            // update indexing: remove document and properties entities ...
            cache.setLocal(true);
            ProjectdocDocument newProjectdocDocument
                            = documentService.replaceDocumentAndPropertyEntities(spaceAdminCenter, confluenceDocument.getPage(), conversionContext);

            // The temporary future-request mode is only wanted while the entities are being
            // replaced, so the previous mode is back in place before the diff runs.
            cache.useFutureRequestCache(oldUseFutureRequestCache);

            // process only a page that is a projectdoc page
            if(newProjectdocDocument == null) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Page {} is not a projectdoc document. Skip updating ...", confluenceDocument.getId());
                }

                // This early return still runs the finally block, so the caches are published even
                // when the page is skipped.
                return null;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Running sync update on page {}.", confluenceDocument.getPage());
            }

            // re-index: calc diff, then remove create document and properties
            // entites ...
            final PropertiesDocument newPropertiesDocument =
                    new PropertiesDocument(confluenceDocument,
                            newProjectdocDocument);

            // With no old document there is no diff and the updater is not called; the new
            // document is still persisted below.
            if(oldDocument != null) {
                ConversionContext oldConversionContext = oldDocument.createContext();

                final ProjectdocDocumentDiffer differ =
                        new ProjectdocDocumentDiffer(i18n, renderer,
                                oldConversionContext, conversionContext);
                final Diff diff = differ.diff(oldDocument, newPropertiesDocument);
                // The updater only runs when the differ reports changes, and it is this call that
                // receives the reindex tracker.
                if (diff.hasDifferences()) {
                    updater.update(reindexTracker, diff);
                }
            }

            // wait for cache changes to get published
            cache.setLocal(false);
            // Local mode is switched off and future-request caching turned back on before
            // persisting, so the stored changes go through the shared caches that are published in
            // the finally block.
            cache.useFutureRequestCache(true);

            // persist changes
            documentService.updateDocument(spaceAdminCenter, newPropertiesDocument);

            return newProjectdocDocument;
        } finally {
            // Runs on every exit after the try starts, including exceptions and the null return
            // above: the saved mode is restored, then the request caches are published.
            cache.useFutureRequestCache(oldUseFutureRequestCache);
            cache.publishRequestCaches();

            // Reindexing happens only after the caches are published, and only when the tracker
            // scheduled at least one entity.
            if (reindexTracker.requiresReindex()) {
                publishReindex(reindexTracker.getScheduledForReindexing());
            }
        }
    }

    private void publishReindex(final List<ContentEntityObject> documentsRequiringReindex) {
        // Each scheduled entity is reindexed separately, in the order the tracker returns them.
        for (final ContentEntityObject entity : documentsRequiringReindex) {
            renderer.reIndex(entity);
        }
    }

}
