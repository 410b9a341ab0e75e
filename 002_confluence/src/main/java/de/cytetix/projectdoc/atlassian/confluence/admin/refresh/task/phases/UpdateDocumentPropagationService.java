/*
 * Parses a projectdoc document into memory, compares it with the previously stored version and
 * pushes the resulting changes to related documents in one call. The short overload loads the old
 * document and derives a transitivity stop matcher from the configured traversal strategy, then
 * hands off to the long overload. That overload works on the request-scoped
 * ProjectdocDocumentCache and switches between its future and current views at fixed points:
 * parsing, name references and storing use the future view, while diffing and propagation use the
 * current one. Afterwards it restores the caller's cache mode, publishes the request caches and
 * reindexes whatever the ReindexTracker collected.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceProjectdocDocumentParser;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.ProjectdocDocumentDiffer;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ReindexTracker;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.config.ProjectdocPluginConfigurationService;
import de.cytetix.projectdoc.atlassian.confluence.tools.config.ProjectdocPluginService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.IdMatcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the propagation of changes done to a projectdoc document to the
 * linked pages.
 * <p>
 * Updates the document in memory, computes the differences to the old
 * document and propagates these changes in a single pass.
 * </p>
 */
//CHECKSTYLE:COUPLING-OFF
public class UpdateDocumentPropagationService
{
  // ********************************* Fields *********************************

  private final static Logger LOG =
      LoggerFactory.getLogger(UpdateDocumentPropagationService.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final I18nService i18nService;

  private final AttachmentManager attachmentManager;

  private final ProjectdocDocumentService documentService;

  /**
   * Used both to render property values while diffing and to reindex the entities collected during
   * propagation.
   */
  private final DocumentUpdater renderer;

  private final XhtmlContentHandler xhtmlContent;

  private final ProjectdocDocumentUpdater updater;

  private final ProjectdocPluginConfigurationService configurationService;

  // ***************************** Initialization *****************************

  public UpdateDocumentPropagationService(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager, final I18nService i18nService,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService documentService,
      final DocumentUpdater renderer, final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentUpdater updater,
      final ProjectdocPluginConfigurationService configurationService)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.i18nService = i18nService;
    this.attachmentManager = attachmentManager;
    this.documentService = documentService;
    this.renderer = renderer;
    this.xhtmlContent = xhtmlContent;
    this.updater = updater;
    this.configurationService = configurationService;
  }

  // **************************** Business Methods ****************************

  @Nullable
  public ProjectdocDocument synchronousUpdate(
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext)
  {
    // A null result means the page is not yet a projectdoc document; then no old properties
    // document exists and the diff further down is skipped.
    final ProjectdocDocument oldProjectdocDocument =
        documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
            conversionContext);
    final PropertiesDocument oldPropertiesDocument =
        oldProjectdocDocument != null
            ? new PropertiesDocument(confluenceDocument, oldProjectdocDocument)
            : null;

    // The strategy decides, per document id, where transitive propagation stops; here the matcher
    // is built for the document being updated.
    final ProjectdocPluginService.UpdateTraversalStrategy traversalStrategy =
        configurationService.createUpdateTraversalStrategy();
    final IdMatcher stopHandlingTransitivity =
        traversalStrategy.stopHandlingTransitivity(confluenceDocument.getId());

    return synchronousUpdate(stopHandlingTransitivity, confluenceDocument,
        conversionContext, oldPropertiesDocument);
  }

  /**
   * Updates the document from the macros and propagates the changes in memory.
   *
   * @param stopHandlingTransitivity the matcher to stop transitive handling.
   * @param confluenceDocument the document to be parsed.
   * @param conversionContext the context in which to parse the document.
   * @param oldPropertiesDocument the old document with rendered properties.
   */
  @Nullable
  public ProjectdocDocument synchronousUpdate(
      final IdMatcher stopHandlingTransitivity,
      final ConfluenceDocument confluenceDocument,
      final ConversionContext conversionContext,
      @Nullable final PropertiesDocument oldPropertiesDocument)
  {
    // The cache comes from a thread local, so this only works on a thread with a request cache;
    // without one, nothing is parsed, published or reindexed.
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache == null)
    {
      LOG.error("Cannot run synchronous document update due to missing cache.");
      return null;
    }

    // Collects entities scheduled for reindexing during propagation, so they are reindexed once in
    // the finally block after the caches are published.
    final ReindexTracker reindexTracker =
        new ReindexTracker(stopHandlingTransitivity);

    // Saved so the finally block restores exactly the caller's mode, whether the method returns
    // normally, returns early or throws.
    final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
    try
    {
      // A new parser is created per call because it is bound to this one Confluence document.
      final ConfluenceProjectdocDocumentParser parser =
          new ConfluenceProjectdocDocumentParser(spaceAdminCenter,
              spaceManager, pageManager, attachmentManager, i18nService,
              confluenceDocument, documentService, renderer, xhtmlContent,
              true);
      // The future view is switched on before parsing; it is switched off again before the diff,
      // so the new and the old versions are read through different views.
      cache.useFutureRequestCache(true);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cache configuration before in-memory update: {}",
            cache.logEntries());
      }
      final ProjectdocDocument newProjectdocDocument =
          documentService.updateDocument(spaceAdminCenter, parser,
              conversionContext);

      // The early return still runs the finally block, so the cache mode is restored and the
      // request caches are published.
      if (newProjectdocDocument == null)
      {
        // not a projectdoc document
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Page {} is not a projectdoc document. Skip updating ...",
              confluenceDocument.getId());
        }
        return null;
      }

      final PropertiesDocument newPropertiesDocument = new PropertiesDocument(
          confluenceDocument, newProjectdocDocument);

      final I18NBean i18n = i18nService.createI18n();
      // Name references of the new document are stored while the future view is still active,
      // right before switching back to the current view for diffing.
      documentService.storeNameReferencesInFutureCache(spaceAdminCenter,
          newPropertiesDocument);
      cache.useFutureRequestCache(false);

      final Diff diff;
      // When there was no old document, diff stays null, so neither propagation nor
      // documentService.updateChanges runs below; only the new document is cached.
      if (oldPropertiesDocument != null)
      {
        // The old properties are rendered in a context created from the old document and the new
        // ones in the caller's context, so each side uses the context of its own document.
        final ConversionContext oldConversionContext =
            oldPropertiesDocument.createContext();
        final ProjectdocDocumentDiffer differ =
            new ProjectdocDocumentDiffer(i18n, renderer, oldConversionContext,
                conversionContext);
        diff = differ.diff(oldPropertiesDocument, newPropertiesDocument);
      }
      else
      {
        diff = null;
      }

      // The new document enters the future view only after the diff, and the mode is switched off
      // right after, so propagation below runs against the current view.
      cache.useFutureRequestCache(true);

      RequestThreadLocal.putToCache(newProjectdocDocument);

      cache.useFutureRequestCache(false);

      if (diff != null)
      {
        if (diff.hasDifferences())
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Cache configuration before update propagation: {}",
                cache.logEntries());
          }

          // Propagation runs only when the diff reports differences; the tracker, carrying the
          // stop matcher, is passed along to the updater.
          updater.update(reindexTracker, diff);

          if (LOG.isDebugEnabled())
          {
            LOG.debug("Cache configuration after update propagation: {}",
                cache.logEntries());
          }
        }

        // updateChanges runs whenever an old version existed, even with no differences, and it
        // runs against the future view.
        cache.useFutureRequestCache(true);

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cache configuration before update: {}", cache.logEntries());
        }

        documentService.updateChanges(spaceAdminCenter, diff);

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cache configuration after update: {}", cache.logEntries());
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cache configuration after update: {}", cache.logEntries());
        }
      }

      return newProjectdocDocument;
    }
    finally
    {
      // The cache mode is reset to whatever the caller used before this method was called.
      cache.useFutureRequestCache(oldUseFutureRequestCache);

      // Publishing happens on every path past the cache check, including the not-a-projectdoc
      // return and exceptions.
      cache.publishRequestCaches();

      // Reindexing comes after publishing the request caches, so it runs after all cache changes
      // of this update are published.
      if (reindexTracker.requiresReindex())
      {
        publishReindex(reindexTracker.getScheduledForReindexing());
      }
    }
  }

  /**
   * Reindexes each collected entity in list order through the DocumentUpdater; an empty list does
   * nothing.
   */
  private void publishReindex(
      final List<ContentEntityObject> documentsRequiringReindex)
  {
    for (final ContentEntityObject entity : documentsRequiringReindex)
    {
      renderer.reIndex(entity);
    }
  }

}
