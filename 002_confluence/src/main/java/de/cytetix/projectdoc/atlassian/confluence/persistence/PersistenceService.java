/*
 * Keeps projectdoc's stored documents in step with Confluence content events: page create,
 * blueprint create, update and restore; page remove and trash; label add and remove; attachment
 * changes; group permission changes; and copy, delete and move of page trees and whole spaces.
 * Most handlers open a request-scoped cache with RequestThreadLocal.ensureCache and dispose it in
 * a finally block, since the lookups, saves and deletes below read and fill that cache. An update
 * loads the stored old document first, then either propagates synchronously or saves the page
 * anew, and finally adjusts the parent's auto-increment sequence. A delete builds a delete diff,
 * updates referencing documents, reindexes what they name and removes the stored row. Tree and
 * space operations are split into phases: start events initialise HierarchyTracker, per-page
 * events inside that context are only tracked, and finish events process the tracked pages and
 * always clean the tracker up.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRestoreEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveCompletedEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.pagehierarchy.AbstractPageHierarchyEvent;
import com.atlassian.confluence.event.events.content.pagehierarchy.CopyPageHierarchyFinishEvent;
import com.atlassian.confluence.event.events.content.pagehierarchy.CopyPageHierarchyStartEvent;
import com.atlassian.confluence.event.events.content.pagehierarchy.DeletePageHierarchyFinishEvent;
import com.atlassian.confluence.event.events.content.pagehierarchy.DeletePageHierarchyStartEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.event.events.space.SpaceContentWillRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.UpdateDocumentPropagationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AutoIncrementSupport;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.ProjectdocDocumentDiffer;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.HierarchyTracker;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageWrapperConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.DefaultProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.ProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.DocumentCacheRefreshService;
import de.cytetix.projectdoc.atlassian.confluence.tools.config.ProjectdocPluginConfigurationService;
import de.cytetix.projectdoc.atlassian.confluence.tools.config.ProjectdocPluginService.UpdateTraversalStrategy;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocFragmentCachedPageListenerService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.reindex.ProjectdocAsyncEvent;
import de.cytetix.projectdoc.atlassian.confluence.tools.reindex.ProjectdocRefreshPageTreeEvent;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service to handle persistence events in Confluence spaces.
 */
public class PersistenceService {
  private static final Logger LOG =
      LoggerFactory.getLogger(PersistenceService.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final ContentPropertyService contentPropertyService;

  private final ProjectdocDocumentService documentService;

  private final ProjectdocPageHelper projectdocPageHelper;

  private final ProjectdocDocumentUpdater updater;

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  private final ProjectdocDocumentCreationEventService documentCreationService;

  private final ProjectdocContentPropertySupport contentMarkerSupport;

  private final I18nService i18nService;

  /**
   * Despite the field name, this collaborator is used both to build document diffs and to reindex
   * content entities once a diff has been applied.
   */
  private final DocumentUpdater renderer;

  private final ProjectdocPluginConfigurationService configurationService;

  /**
   * Notified after a page is created, updated or restored, and before the document of a trashed
   * page is deleted. The blueprint create path and the plain remove path do not notify it.
   */
  private final ProjectdocFragmentCachedPageListenerService
      fragmentCachedPageListenerService;

  /**
   * Built in the constructor from the cache refresh service, which is not kept otherwise. It is
   * used only to update a newly created page's parent.
   */
  private final DirectReferenceUpdater directReferenceUpdater;

  /**
   * Used instead of a plain save whenever a stored old document with a non-zero id exists, so that
   * changes reach dependent documents in the same call.
   */
  private final UpdateDocumentPropagationService
      updateDocumentPropagationService;

  /**
   * Receives the tree refresh events built after a page tree move or a page tree copy; nothing
   * else in this class calls it.
   */
  private final PersistenceServiceTxTemplate persistenceServiceTxTemplate;

  /**
   * Creates the service with its collaborators.
   */
  public PersistenceService(final SpaceAdminCenter spaceAdminCenter,
      final ContentPropertyService contentPropertyService,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocumentUpdater updater, final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentConfluenceCache confluenceCache,
      final ProjectdocDocumentCreationEventService documentCreationService,
      final ProjectdocContentPropertySupport contentMarkerSupport,
      final I18nService i18nService, final DocumentUpdater renderer,
      final ProjectdocPluginConfigurationService configurationService,
      final ProjectdocFragmentCachedPageListenerService fragmentCachedPageListenerService,
      final DocumentCacheRefreshService cacheRefreshService,
      final UpdateDocumentPropagationService updateDocumentPropagationService,
      final PersistenceServiceTxTemplate persistenceServiceTxTemplate) {
    this.spaceAdminCenter = spaceAdminCenter;
    this.contentPropertyService = contentPropertyService;
    this.documentService = documentService;
    this.updater = updater;
    this.confluenceCache = confluenceCache;
    this.documentCreationService = documentCreationService;
    this.contentMarkerSupport = contentMarkerSupport;
    this.i18nService = i18nService;
    this.renderer = renderer;
    this.configurationService = configurationService;
    this.fragmentCachedPageListenerService =
        fragmentCachedPageListenerService;
    this.updateDocumentPropagationService = updateDocumentPropagationService;
    this.persistenceServiceTxTemplate = persistenceServiceTxTemplate;
    // The content handler is only needed to build this write-mode page helper, so it is not stored
    // as a field.
    this.projectdocPageHelper = ProjectdocPageHelper.writeMode(xhtmlContent,
        contentMarkerSupport);
    this.directReferenceUpdater =
        new DirectReferenceUpdater(cacheRefreshService);
  }

  /**
   * Dispatches a wrapped event to its handler by type. The first matching instanceof branch wins,
   * so the order decides the handler wherever one event could match several branches. For example,
   * the blueprint create branch is tested before the plain create branch. Event types that match
   * no branch are ignored silently.
   */
  public void onAsyncEvent(final ProjectdocAsyncEvent asyncEvent) {
    final ConfluenceEvent event = asyncEvent.getEvent();
    if (event instanceof PageUpdateEvent) {
      onPageUpdate((PageUpdateEvent) event);
    } else if (event instanceof ContentPermissionEvent) {
      onPermissionChange((ContentPermissionEvent) event);
    } else if (event instanceof AttachmentEvent) {
      updateAttachment((AttachmentEvent) event);
    } else if (event instanceof LabelAddEvent) {
      onLabelAdd((LabelAddEvent) event);
    } else if (event instanceof LabelRemoveEvent) {
      onLabelRemove((LabelRemoveEvent) event);
    } else if (event instanceof BlueprintPageCreateEvent) {
      onPageCreate((BlueprintPageCreateEvent) event);
    } else if (event instanceof PageCreateEvent) {
      onPageCreate((PageCreateEvent) event);
    } else if (event instanceof PageRemoveEvent) {
      onPageDelete((PageRemoveEvent) event);
    } else if (event instanceof PageTrashedEvent) {
      onPageDelete((PageTrashedEvent) event);
    } else if (event instanceof AbstractPageHierarchyEvent) {
      onPageHierarchyEvent((AbstractPageHierarchyEvent) event);
    } else if (event instanceof PageMoveCompletedEvent) {
      onPageHierarchyMoveEvent((PageMoveCompletedEvent) event);
    } else if (event instanceof PageRestoreEvent) {
      onPageRestore((PageRestoreEvent) event);
    } else if (event instanceof SpaceRemoveEvent) {
      onSpaceRemoveEvent((SpaceRemoveEvent) event);
    } else if (event instanceof SpaceContentWillRemoveEvent) {
      onSpaceRemoveStartEvent((SpaceContentWillRemoveEvent) event);
    }
  }

  /**
   * Each attachment overload funnels into updateAttachment; the event subtype only matters for the
   * debug output.
   */
  @SuppressWarnings("unused")
  public void onAttachment(final AttachmentTrashedEvent event) {
    updateAttachment(event);
  }

  @SuppressWarnings("unused")
  public void onAttachment(final GeneralAttachmentCreateEvent event) {
    updateAttachment(event);
  }

  public void onAttachment(final GeneralAttachmentRemoveEvent event) {
    updateAttachment(event);
  }

  public void onAttachment(final GeneralAttachmentRestoreEvent event) {
    updateAttachment(event);
  }

  public void onAttachment(final GeneralAttachmentUpdateEvent event) {
    updateAttachment(event);
  }

  /**
   * A page passes only when it is the latest version, current, and not deleted. Handlers that
   * return early on false rely on the debug line logged here.
   */
  private boolean isCurrentAndNotDeleted(final ConfluenceEvent event,
      final Page page) {
    final boolean isCurrent =
        page.isLatestVersion() && page.isCurrent() && !page.isDeleted();
    if (!isCurrent) {
      logDebug(event, page,
          "Page not current or is deleted and therefore skipped.");
    }

    return isCurrent;
  }

  private boolean checkIsCurrent(final ContentEvent event) {
    final ContentEntityObject ceo = event.getContent();
    return isCurrent(ceo, event);
  }

  /**
   * Unlike isCurrentAndNotDeleted, this does not look at the deleted flag. It is used for content
   * events and page tree moves, where trashed content can still arrive.
   */
  private boolean isCurrent(final ContentEntityObject ceo,
      final ConfluenceEvent event) {
    final boolean isCurrent = ceo.isLatestVersion() && ceo.isCurrent();
    if (LOG.isDebugEnabled() && !isCurrent) {
      logDebug(event, ceo, "Page not current and therefore skipped.");
    }
    return isCurrent;
  }

  /**
   * Only attachments on a page are handled, and only outside any page hierarchy operation. A page
   * that has lost its document properties loses its projectdoc marker. A projectdoc page with a
   * stored document is re-saved with that stored document as the old state. Any other page is
   * skipped.
   */
  private void updateAttachment(final AttachmentEvent event) {
    final ContentEntityObject entity = event.getAttachedTo();
    if (!(entity instanceof Page)) {
      logDebug(event, "Event not raised on a page and therefore skipped.");
      return;
    }

    final Page page = (Page) entity;
    if (!isCurrentAndNotDeleted(event, page)) {
      return;
    }

    if (!PageHierarchyUtils.isHierarchyContext()) {
      if (!projectdocPageHelper.hasDocumentProperties(page)) {
        logDebug(event, page,
            "Removing projectdoc document marker and skipping attachment handling.");
        contentMarkerSupport.removeProjectdocDocumentMarkerFrom(page);
      } else if (projectdocPageHelper.isProjectdocDocument(page)) {
        logDebug(event, page,
            "Handling attachment event on a projectdoc document.");

        // The holder returned here is disposed in finally only when it is non-null; a null result
        // is left untouched.
        final RequestThreadLocal threadLocal = //
            RequestThreadLocal.ensureCache(confluenceCache);
        try {
          final ConfluenceDocument confluenceDocument =
              new PageConfluenceDocument(page);

          final ConversionContext conversionContext =
              confluenceDocument.createContext();
          final PropertiesLoadContext loadContext =
              PropertiesLoadContext.createWithContext(conversionContext);

          final ProjectdocDocument oldDocument = documentService
              .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

          // True whenever the page has a stored document; which attachment changed is not
          // inspected.
          final boolean relevantAttachmentUpdated =
              checkIfHasRelevantAttachment(oldDocument);
          if (relevantAttachmentUpdated) {

            final PropertiesDocument oldPropertiesDocument =
                new PropertiesDocument(confluenceDocument, oldDocument);

            final UpdateTraversalStrategy traversalStrategy =
                configurationService.createUpdateTraversalStrategy();

            // Runs inside the cache opened above, which the called method needs because it puts
            // the saved document into that cache.
            updateCallOnlyWithEnsuredCache(event, traversalStrategy, page,
                oldPropertiesDocument);
          }
        } finally {
          if (threadLocal != null) {
            threadLocal.dispose();
          }
        }
      } else {
        logDebug(event, page,
            "Skipping attachment handling since not a projectdoc document.");
      }
    } else {
      logDebug(event, page,
          "Skipping attachment handling since hierarchy event.");
    }
  }

  /**
   * Returns true for any non-null stored document, so every attachment event on a stored
   * projectdoc page triggers an update.
   */
  private boolean checkIfHasRelevantAttachment(
      final ProjectdocDocument oldDocument) {
    return oldDocument != null;
  }

  public void onLabelAdd(final LabelAddEvent event) {
    final Labelable labelable = event.getLabelled();
    updateLabel(event, labelable);
  }

  public void onLabelRemove(final LabelRemoveEvent event) {
    final Labelable labelable = event.getLabelled();
    updateLabel(event, labelable);
  }

  /**
   * Shared by label add and remove. New pages, non-page labellables, and pages that are not
   * current or are deleted are ignored, as is anything inside a page hierarchy operation.
   */
  private void updateLabel(final LabelEvent event, final Labelable labelable) {
    if (!(labelable instanceof Page)) {
      LOG.debug("{} is not on a page therefore dismissed.",
          event.getClass().getName());
      return;
    }

    final Page page = (Page) labelable;
    if (page.isNew() || !isCurrentAndNotDeleted(event, page)) {
      return;
    }

    if (!PageHierarchyUtils.isHierarchyContext()) {

      if (LOG.isDebugEnabled()) {
        final String messagePrefix =
            event instanceof LabelRemoveEvent ? "Removing label '{}' from"
                : "Adding label '{}' to  page {}:{}.";
        LOG.debug(messagePrefix, event.getLabel().getDisplayTitle(),
            Long.valueOf(page.getId()), page.getDisplayTitle());
      }

      // This runs before the projectdoc check on purpose. When the "projectdoc" label is removed
      // from a page that still carries document properties, the marker is restored and the page is
      // updated instead of being dropped.
      final boolean isProjectdocDocumentGranted =
          migratePageOnLabelRemove(event, page);

      final long pageId = page.getId();
      if (isProjectdocDocumentGranted
          || projectdocPageHelper.isProjectdocDocument(page)) {
        final UpdateTraversalStrategy traversalStrategy =
            configurationService.createUpdateTraversalStrategy();
        update(event, traversalStrategy, page);
      } else if (event instanceof LabelRemoveEvent
          && "projectdoc".equals(event.getLabel().getDisplayTitle())) {

        if (LOG.isDebugEnabled()) {
          LOG.debug("Page '{}' is not a 'projectdoc' document anymore.",
              Long.valueOf(pageId));
        }

        final RequestThreadLocal threadLocal = //
            RequestThreadLocal.ensureCache(confluenceCache);
        try {
          documentService.deleteDocument(pageId);
        } finally {
          if (threadLocal != null) {
            threadLocal.dispose();
          }
        }

      }
    }
  }

  /**
   * Returns true and sets the marker only for removal of the label "projectdoc" from a page with
   * document properties. For example, removing "projectdoc" from a page with a properties block
   * gives true, while removing "draft", or adding "projectdoc", gives false and changes nothing.
   */
  private boolean migratePageOnLabelRemove(final LabelEvent event,
      final Page page) {
    if (event instanceof LabelRemoveEvent
        && "projectdoc".equals(event.getLabel().getDisplayTitle())
        && projectdocPageHelper.hasDocumentProperties(page)) {
      contentMarkerSupport.ensureProjectdocDocumentMarkerOn(page);
      return true;
    }
    return false;
  }

  private static void logDebug(final ConfluenceEvent event,
      final String message) {
    logDebug(event, null, message);
  }

  /**
   * Chooses one of three message formats: space key and title for pages, title and id for other
   * content, or just the event class when there is no content. Nothing is formatted unless debug
   * logging is on.
   */
  private static void logDebug(final ConfluenceEvent event,
      final ContentEntityObject contentEntityObject, final String message) {
    if (LOG.isDebugEnabled()) {
      if (contentEntityObject instanceof Page) {
        final Page page = (Page) contentEntityObject;
        LOG.debug("{} / Page event on page {}.{} ({}): {}",
            event.getClass().getSimpleName(), page.getSpaceKey(),
            page.getDisplayTitle(), Long.valueOf(page.getId()), message);
      } else if (contentEntityObject != null) {
        LOG.debug("{} / Page event on page {} ({}): {}",
            event.getClass().getSimpleName(),
            contentEntityObject.getDisplayTitle(),
            Long.valueOf(contentEntityObject.getId()), message);
      } else {
        LOG.debug("{} / Not because of a page: {}",
            event.getClass().getSimpleName(), message);
      }
    }
  }

  /**
   * Only group permission changes are handled. The page comes from the helper, and a null result
   * ends handling; the update call opens its own request cache.
   */
  public void onPermissionChange(final ContentPermissionEvent event) {
    final ContentPermission permission = event.getContentPermission();
    if (permission != null && permission.isGroupPermission()) {
      final Page page = projectdocPageHelper.fetchProjectdocPage(event);
      if (page != null) {
        logDebug(event, page, "Page is required to be updated.");

        final UpdateTraversalStrategy traversalStrategy =
            configurationService.createUpdateTraversalStrategy();
        update(event, traversalStrategy, page);
      }
    }
  }

  /**
   * The document is saved first, then the fragment listener is told, both inside one request
   * cache.
   */
  public void onPageCreate(final PageCreateEvent event) {
    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      pageCreate(event);
      fragmentCachedPageListenerService.onPageCreated(event);
    } finally {
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  /**
   * The blueprint page is only saved when adjustCreatedDocument reports that it applied an
   * adjustment; otherwise nothing else happens here, and the fragment listener is not notified on
   * this path.
   */
  public void onPageCreate(final BlueprintPageCreateEvent event) {
    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      final boolean updateApplied =
          documentCreationService.adjustCreatedDocument(event);
      if (updateApplied) {
        pageCreate(event);
      }
    } finally {
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  /**
   * Shared by create, blueprint create and restore. During a page tree copy, the page is only
   * tracked, and the copy finish event later refreshes the whole tree. Otherwise the page is
   * saved. If the save returns null, handling stops. If it returns a document, the parent is
   * updated, the marker is ensured, the parent's auto-increment sequence is adjusted, the document
   * is cached, and a new-document diff is applied. Any entities the diff names are then reindexed.
   * A runtime exception is logged and rethrown.
   */
  private void pageCreate(final PageEvent event) {
    final Page page = projectdocPageHelper.fetchProjectdocPage(event);
    if (page != null) {
      if (PageHierarchyUtils.isCopyPageHierarchyContext()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Postponing page creation in projectdoc until the copying of pages is completed.");
        }

        // The page from the event is tracked, not the page fetched by the helper above.
        HierarchyTracker.track(event.getPage());
      } else {
        try {
          logDebug(event, page, "Creating page ...");

          final ConfluenceDocument confluenceDocument =
              new PageConfluenceDocument(page);
          final ConversionContext conversionContext =
              confluenceDocument.createContext();

          // A null result means nothing was stored for this page, and the rest of the creation
          // steps are skipped.
          final ProjectdocDocument document =
              documentService.updateDocument(spaceAdminCenter, page, conversionContext);

          if (document != null) {
            final PropertiesDocument propertiesDocument =
                new PropertiesDocument(confluenceDocument, document);

            final I18NBean i18n = i18nService.createI18n();

            directReferenceUpdater.updateParent(page);
            contentMarkerSupport.ensureProjectdocDocumentMarkerOn(page);

            final PropertiesDocument parentPropertiesDocument =
                createParentDocument(page, conversionContext);

            // A fresh context from the page is passed here rather than the one used for the save.
            adjustEnvironmentAfterSavingDocument(i18n,
                confluenceDocument.createContext(), parentPropertiesDocument,
                document);

            // The new document is cached only after the sequence adjustment, so the diff below
            // runs with it already in the request cache.
            RequestThreadLocal.putToCache(document);

            final ProjectdocDocumentDiffer differ =
                new ProjectdocDocumentDiffer(i18n, renderer, conversionContext);
            final Diff diff = differ.createNewDocumentDiff(propertiesDocument);

            final ReindexTracker reindexTracker = new ReindexTracker();
            updater.update(reindexTracker, diff);

            if (reindexTracker.requiresReindex()) {
              publishReindex(reindexTracker.getScheduledForReindexing());
            }

            logDebug(event, page, "Successfully created page.");
          } else {
            logDebug(event, page,
                "Skipped updating and reindexing for page, since document is not existing anymore.");
          }
        } catch (final RuntimeException e) {
          LOG.error("During handling onPageUpdate Event an exception has occurred:",
              e);
          throw e;
        }
      }
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("Cannot fetch page from event on page create.");
    }
  }

  /**
   * Returns null when the page has no parent or the parent has no stored document. With a non-null
   * context, the parent's context is derived from it; otherwise the parent builds its own.
   */
  @Nullable
  private PropertiesDocument createParentDocument(final Page page,
      @Nullable final ConversionContext conversionContext) {
    final Page parentPage = page.getParent();
    if (parentPage != null) {
      final ConfluenceDocument parentConfluenceDocument =
          new PageConfluenceDocument(parentPage);

      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(
              conversionContext != null
                  ? parentConfluenceDocument.createContext(conversionContext)
                  : parentConfluenceDocument.createContext());
      final ProjectdocDocument parentDocument = documentService
          .getDocumentFor(spaceAdminCenter, parentConfluenceDocument, loadContext);

      if (parentDocument != null) {
        return new PropertiesDocument(parentConfluenceDocument, parentDocument);
      }
    }
    return null;
  }

  /**
   * Skipped for non-current content and while HierarchyTracker reports that a hierarchy event
   * occupies processing, so page tree operations can handle these pages themselves.
   */
  public void onPageUpdate(final PageUpdateEvent event) {
    if (!checkIsCurrent(event) || HierarchyTracker.isOccupiedByHierarchyEvent()) {
      return;
    }

    logDebug(event, event.getPage(), "Page is required to be updated.");

    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      doUpdate(event);
      fragmentCachedPageListenerService.onPageUpdate(event);
    } finally {
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  /**
   * A restored page goes through the same path as a new page, so its document is saved again and
   * creation side effects such as the marker and parent update run too.
   */
  public void onPageRestore(final PageRestoreEvent event) {
    if (!checkIsCurrent(event)) {
      return;
    }

    logDebug(event, event.getPage(), "Page is required to be updated due to restore.");

    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      pageCreate(event);
      fragmentCachedPageListenerService.onPageRestore(event);
    } finally {
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  private void doUpdate(final PageUpdateEvent event) {
    final Page page = event.getPage();

    final UpdateTraversalStrategy traversalStrategy =
        configurationService.createUpdateTraversalStrategy();

    if (ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.isDebugEnabled()) {
      ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG
          .debug("Running update with strategy {}", traversalStrategy);
    }

    updatePage(event, traversalStrategy, page, projectdocPageHelper);
  }

  /**
   * Uses the helper passed in rather than the field of the same name. A page without document
   * properties has its stored document deleted and its marker removed; any other page is updated
   * normally.
   */
  private void updatePage(final ContentEvent event,
      final UpdateTraversalStrategy strategy, final Page page,
      final ProjectdocPageHelper projectdocPageHelper) {
    if (!projectdocPageHelper.hasDocumentProperties(page)) {
      // The document is read through the marker, so it is deleted before the marker is removed.
      final boolean deleted = deleteDocument(page);
      contentMarkerSupport.removeProjectdocDocumentMarkerFrom(page);
      if (deleted && LOG.isDebugEnabled()) {
        LOG.debug(
            "Page '{}' has been cleaned in AO as it is no longer a projectdoc document.",
            Long.valueOf(page.getId()));
      }
    } else {
      update(event, strategy, page);
    }
  }

  /**
   * Unlike the trash handler, this does not notify the fragment listener.
   */
  public void onPageDelete(final PageRemoveEvent event) {
    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      handlePageDelete(event);
    } finally {
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  public void onPageDelete(final PageTrashedEvent event) {
    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      // Fragments are dropped first: deleting the document removes the references that lead to
      // the pages transcluding this one.
      fragmentCachedPageListenerService.onPageDelete(event);
      handlePageDelete(event);
    } finally {
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  /**
   * Inside a page tree delete or space remove context, the page is only tracked and deleted later
   * by the finish event, in reverse tracking order. Outside that context, only projectdoc
   * documents are deleted now. Runtime exceptions are logged and rethrown.
   */
  private void handlePageDelete(final PageEvent event) {
    final Page page = event.getPage();

    if (PageHierarchyUtils.isDeletePageHierarchyContext()
        || PageHierarchyUtils.isSpaceRemoveContext()) {
      logDebug(event, page,
          "Page is only handled in tracker due to hierarchy event.");
      HierarchyTracker.track(page);
    } else if (projectdocPageHelper.isProjectdocDocument(page)) {
      try {
        logDebug(event, page, "Removing page ...");

        deleteDocument(page);
      } catch (final RuntimeException e) {
        LOG.error("During handling onPageUpdate Event an exception has occurred:",
            e);
        throw e;
      }
    } else {
      logDebug(event, page, "Page is not a projectdoc document and therefore skipped.");
    }
  }

  private boolean deleteDocument(final Page page) {
    return deleteDocument(page, false);
  }

  /**
   * Returns false when no stored document exists. Otherwise the id is recorded as deleted in the
   * request cache, a delete diff is applied, and references to the document are updated. Every
   * entity collected by the tracker is then reindexed before the stored row is removed, and the
   * result of that removal is returned. The long-running flag only adds per-entity debug output:
   * both branches reindex each entity synchronously through the same collaborator.
   */
  private boolean deleteDocument(final Page page,
      final boolean inLongRunningTask) {
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    final ConversionContext conversionContext =
        confluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final ProjectdocDocument document = documentService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    if (document != null) {
      final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();

      if (cache != null) {
        cache.addDeleted(document.getConfluenceDocumentId());
      } else if (LOG.isWarnEnabled()) {
        // Without a request cache the deletion still proceeds. The warning includes a stack trace
        // so the caller that skipped ensureCache can be found.
        LOG.warn("Request cache not established when deleting document {}.\n{}",
            PageUtils.toReferenceString(page),
            LoggingUtils.getCytetixStackTrace());
      }

      final PropertiesDocument propertiesDocument =
          new PropertiesDocument(confluenceDocument, document);

      final ReindexTracker reindexTracker = new ReindexTracker();

      final I18NBean i18n = i18nService.createI18n();
      final ProjectdocDocumentDiffer differ =
          new ProjectdocDocumentDiffer(i18n, renderer, conversionContext);
      final Diff diff = differ.createDeleteDocumentDiff(propertiesDocument);

      // The diff is applied before references are updated, and both add to the same tracker, so
      // one reindex pass covers entities from both steps.
      updater.update(reindexTracker, diff);

      // References to the deleted document are updated before checking whether reindexing is
      // required.
      updater.updateReferencesToDeleted(reindexTracker, propertiesDocument);

      if (reindexTracker.requiresReindex()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Reindex required for: {}",
              reindexTracker.getScheduledForReindexing());
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Updated references to deleted: {} ({})",
              propertiesDocument.getDisplayTitle(),
              Long.valueOf(propertiesDocument.getDocumentId()));
        }

        final List<ContentEntityObject> documentsRequiringReindex =
            reindexTracker.getScheduledForReindexing();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Running reindex for: {}", documentsRequiringReindex);
        }
        if (inLongRunningTask) {
          for (final ContentEntityObject entity : documentsRequiringReindex) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("   Reindexing : {} ({})", entity.getDisplayTitle(),
                  Long.valueOf(entity.getId()));
            }
            renderer.reIndex(entity);
          }
        } else {
          publishReindex(documentsRequiringReindex);
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Deleting document {}.{} ({}) ...", page.getSpaceKey(),
            page.getDisplayTitle(), Long.valueOf(page.getId()));
      }

      return documentService.deleteDocument(page.getId());
    }

    return false;
  }

  /**
   * Reindexes each entity in turn in the calling thread; an empty list does nothing.
   */
  private void publishReindex(
      final List<ContentEntityObject> documentsRequiringReindex) {
    for (final ContentEntityObject entity : documentsRequiringReindex) {
      renderer.reIndex(entity);
    }
  }

  /**
   * Updates a page that is already stored or being stored. The stored document from before the
   * change is loaded as the old state, then the page is saved or propagated. Afterwards the
   * parent's auto-increment sequence is adjusted. A null page only produces a debug line.
   */
  private void update(final ConfluenceEvent event,
      final UpdateTraversalStrategy traversalStrategy, final Page newPage) {
    if (newPage != null) {
      logDebug(event, newPage, "Updating new page.");

      final RequestThreadLocal threadLocal = //
          RequestThreadLocal.ensureCache(confluenceCache);
      try {
        final ConfluenceDocument newConfluenceDocument =
            new PageConfluenceDocument(newPage);

        final ConversionContext newConversionContext =
            newConfluenceDocument.createContext();
        final PropertiesLoadContext newLoadContext =
            PropertiesLoadContext.createWithContext(newConversionContext);

        final PropertiesDocument oldPropertiesDocument =
            getOldPropertiesDocumentFor(event, newPage, newConfluenceDocument,
                newLoadContext);

        // On the synchronous propagation path this returns null, so the sequence adjustment below
        // is skipped. Only a plain save yields a document to adjust with.
        final ProjectdocDocument newProjectdocDocument =
            updateCallOnlyWithEnsuredCache(event, traversalStrategy, newPage,
                oldPropertiesDocument);

        if (ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.isDebugEnabled()) {
          ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.debug("Updated\n{}\nto\n{}",
              oldPropertiesDocument != null
                  ? oldPropertiesDocument.getProjectdocDocument()
                  : null,
              newProjectdocDocument);
        }

        final PropertiesDocument parentPropertiesDocument =
            createParentDocument(newPage, null);

        final I18NBean i18n = i18nService.createI18n();
        adjustEnvironmentAfterSavingDocument(i18n,
            newConfluenceDocument.createContext(), parentPropertiesDocument,
            newProjectdocDocument);
      } finally {
        if (threadLocal != null) {
          threadLocal.dispose();
        }
      }
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("Cannot fetch page from event on page update.");
    }
  }

  /**
   * Does nothing unless both the saved document and the parent document exist. It builds an access
   * context from the space console and lets AutoIncrementSupport update the parent's sequence for
   * the child.
   */
  private void adjustEnvironmentAfterSavingDocument(final I18NBean i18n,
      final ConversionContext conversionContext,
      final PropertiesDocument parentDocument,
      final ProjectdocDocument projectdocDocument) {
    if (projectdocDocument != null && parentDocument != null) {
      final SpaceAdminConsole console =
          spaceAdminCenter.ensureConsoleFor(conversionContext);
      final ProjectdocAccessContext accessContext =
          new DefaultProjectdocAccessContext(spaceAdminCenter,
              contentPropertyService, documentService, conversionContext,
              renderer, i18n);

      final AutoIncrementSupport support =
          AutoIncrementSupport.create(console, i18n, accessContext);
      support.updateSequence(parentDocument, projectdocDocument);
    }
  }

  /**
   * Returns null when nothing is stored for the page. Otherwise it pairs the stored document with
   * a view of the page as it was before the event.
   */
  private PropertiesDocument getOldPropertiesDocumentFor(
      final ConfluenceEvent event, final Page newPage,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext) {
    final ProjectdocDocument oldProjectdocDocument = documentService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    if (oldProjectdocDocument != null) {
      final ConfluenceDocument oldConfluenceDocument =
          fetchOldConfluenceDocument(event, newPage, loadContext);

      return new PropertiesDocument(oldConfluenceDocument,
          oldProjectdocDocument);
    }

    return null;
  }

  /**
   * For a page update carrying an old Page, the old page is wrapped with its own space key. For a
   * page move, the current page is wrapped with the old space's key. Every other case wraps the
   * current page with a key from calcSpaceKey.
   */
  private ConfluenceDocument fetchOldConfluenceDocument(
      final ConfluenceEvent event, final Page page,
      final PropertiesLoadContext loadContext) {
    if (event instanceof PageUpdateEvent) {
      final ConfluenceEntityObject oldEntity =
          ((PageUpdateEvent) event).getOld();
      if (oldEntity instanceof Page) {
        final Page oldPage = (Page) oldEntity;
        final String spaceKey = calcSpaceKey(oldPage, page, loadContext);
        return new PageWrapperConfluenceDocument(spaceKey, oldPage);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot get old document for update event. Defaulting to '{}' ({}) ...",
            page.getDisplayTitle(), Long.valueOf(page.getId()));
      }
    } else if (event instanceof PageMoveEvent) {
      final PageMoveEvent moveEvent = (PageMoveEvent) event;
      final String spaceKey = moveEvent.getOldSpace().getKey();
      return new PageWrapperConfluenceDocument(spaceKey, page);
    }

    final String spaceKey = calcSpaceKey(null, page, loadContext);
    return new PageWrapperConfluenceDocument(spaceKey, page);
  }

  /**
   * Takes the first non-blank key from the old page, then the current page, then the load
   * context's base context. For example, with a blank old key and current key "DOC", the result is
   * "DOC". It can still return null or blank when all three are missing.
   */
  private String calcSpaceKey(final Page oldPage, final Page page,
      final PropertiesLoadContext loadContext) {
    String spaceKey = oldPage != null ? oldPage.getSpaceKey() : null;
    if (StringUtils.isBlank(spaceKey)) {
      spaceKey = page.getSpaceKey();
      if (StringUtils.isBlank(spaceKey)) {
        final ConversionContext context = loadContext.getBaseContext();
        if (context != null) {
          spaceKey = context.getSpaceKey();
        }
      }
    }
    return spaceKey;
  }

  /**
   * The new page is viewed under the old document's space key when there is one. With a stored old
   * document of non-zero id, the change is propagated synchronously, with transitivity stopped at
   * this page's id, and null is returned. Otherwise the page is saved, cached when non-null, and
   * returned. Runtime exceptions are logged and rethrown.
   */
  private ProjectdocDocument updateCallOnlyWithEnsuredCache(
      final ConfluenceEvent event, final UpdateTraversalStrategy strategy,
      final Page newPage, final PropertiesDocument oldDocument) {
    try {
      logDebug(event, newPage, "Updating or restoring this page.");

      final ConfluenceDocument newConfluenceDocument =
          new PageConfluenceDocument(newPage,
              oldDocument != null ? oldDocument.getSpaceKey() : null);

      final ConversionContext newConversionContext =
          newConfluenceDocument.createContext();
      if (oldDocument != null && oldDocument.getDocumentId() != 0) {
        logDebug(event, oldDocument.getPage(), "Running sync update on this page.");

        updateDocumentPropagationService.synchronousUpdate(
            strategy.stopHandlingTransitivity(Long.valueOf(newPage.getId())),
            newConfluenceDocument, newConversionContext, oldDocument);
      } else {
        final ProjectdocDocument document =
            documentService.updateDocument(spaceAdminCenter, newPage, newConversionContext);
        if (document != null) {
          RequestThreadLocal.putToCache(document);
        }
        return document;
      }
    } catch (final RuntimeException e) {
      LOG.error("During handling onPageUpdate Event an exception has occurred:",
          e);
      throw e;
    }

    return null;
  }

  /**
   * Puts HierarchyTracker into space-remove mode for this space key, so that page remove and trash
   * events during the removal are tracked instead of handled one by one. The context check runs
   * only when warnings can be logged.
   */
  public void onSpaceRemoveStartEvent(
      final SpaceContentWillRemoveEvent event) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting remove space on '{}'.", event.getSpace());
    }
    if (LOG.isWarnEnabled()) {
      PageHierarchyUtils.checkPageHierarchyContextIsSpaceRemove();
    }

    final String spaceKey = event.getSpace().getKey();
    HierarchyTracker.initSpaceRemove(spaceKey);
  }

  /**
   * Deletes the documents of the tracked pages from last to first. For example, tracked pages [A,
   * B, C] are deleted as C, B, A. A failure on one page is logged and the loop goes on. The
   * tracker is cleaned up in finally, before the cache is disposed.
   */
  public void onSpaceRemoveEvent(final SpaceRemoveEvent event) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Running remove space on '{}'.", event.getSpace());
    }
    if (LOG.isWarnEnabled()) {
      PageHierarchyUtils.checkPageHierarchyContextIsSpaceRemove();
    }

    final RequestThreadLocal threadLocal = //
        RequestThreadLocal.ensureCache(confluenceCache);
    try {
      final List<Page> pages = HierarchyTracker.getPages();
      for (int i = pages.size() - 1; i >= 0; i--) {
        final Page page = pages.get(i);
        try {
          deleteDocument(page, true);
        } catch (final RuntimeException e) {
          if (LOG.isWarnEnabled()) {
            LOG.warn("Problems removing projectdoc document '{}' ({}) from removed space '{}'.",
                page.getDisplayTitle(), Long.valueOf(page.getId()),
                event.getSpace().getKey());
          }
        }

      }
    } finally {

      HierarchyTracker.cleanup();
      if (threadLocal != null) {
        threadLocal.dispose();
      }
    }
  }

  /**
   * Only current root pages that are Page sources are handled. A non-empty moved page list is
   * turned into one tree refresh event carrying the root id and the moved count, which is passed
   * to the transaction template. An empty list triggers no refresh.
   */
  public void onPageHierarchyMoveEvent(final PageMoveCompletedEvent event) {
    final Object source = event.getSource();
    if (source instanceof Page) {
      final Page rootPage = (Page) source;

      if (!isCurrent(rootPage, event)) {
        return;
      }

      final List<Page> movedPages = event.getMovedPageList();
      final int movedPagesCount = movedPages.size();

      if (movedPagesCount > 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Refreshing tree with root page '{}' ({}), {} pages total, "
              + "after receiving tree move event ...", rootPage.getDisplayTitle(),
              Long.valueOf(rootPage.getId()), Integer.valueOf(movedPagesCount));
        }

        final ProjectdocRefreshPageTreeEvent asyncEvent =
            ProjectdocRefreshPageTreeEvent.EventBuilder.a(this,
                rootPage.getId(), movedPagesCount).build();
        persistenceServiceTxTemplate.rebuild(asyncEvent);
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Only one page moved: '{}' ({}), no need to update page tree.",
            rootPage.getDisplayTitle(), Long.valueOf(rootPage.getId()));
      }
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("Source of page move event is not a page.");
    }
  }

  /**
   * Handles the start and finish events of page tree delete and copy. Start events only initialise
   * the tracker, whether or not a root page is known. Any other hierarchy event type falls through
   * without effect.
   */
  public void onPageHierarchyEvent(final AbstractPageHierarchyEvent event) {
    if (!checkIsCurrent(event)) {
      return;
    }

    if (event instanceof DeletePageHierarchyStartEvent) {
      final Page rootPage = event.getTargetPage();

      if (rootPage != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Start tracking delete tree with root page '{}' ({}) "
              + "after receiving tree delete start event.",
              rootPage.getDisplayTitle(), Long.valueOf(rootPage.getId()));
        }
        if (LOG.isWarnEnabled()) {
          PageHierarchyUtils.checkPageHierarchyContextIsDelete();
        }
      }

      HierarchyTracker.initDelete();
    } else if (event instanceof DeletePageHierarchyFinishEvent) {
      final RequestThreadLocal threadLocal = //
          RequestThreadLocal.ensureCache(confluenceCache);
      try {
        final Page rootPage = event.getTargetPage();
        if (rootPage != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Running delete tree with root page '{}' ({}) "
                + "after receiving tree delete finish event.",
                rootPage.getDisplayTitle(), Long.valueOf(rootPage.getId()));
          }

          if (LOG.isWarnEnabled()) {
            PageHierarchyUtils.checkPageHierarchyContextIsDelete();
          }

        }

        // Unlike space removal, a failure here aborts the loop and propagates; finally still
        // disposes the cache and then cleans up the tracker.
        final List<Page> pages = HierarchyTracker.getPages();
        for (int i = pages.size() - 1; i >= 0; i--) {
          final Page page = pages.get(i);
          deleteDocument(page, true);
        }

        if (rootPage != null && LOG.isDebugEnabled()) {
          LOG.debug("Delete tree with root page '{}' ({}) finished.",
              rootPage.getDisplayTitle(), Long.valueOf(rootPage.getId()));
        }
      } finally {
        if (threadLocal != null) {
          threadLocal.dispose();
        }
        HierarchyTracker.cleanup();
      }
    } else if (event instanceof CopyPageHierarchyStartEvent) {
      final Page rootPage = event.getTargetPage();

      if (rootPage != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Start tracking copy tree with root page '{}' ({}) "
              + "after receiving tree copy start event.",
              rootPage.getDisplayTitle(), Long.valueOf(rootPage.getId()));
        }
        if (LOG.isWarnEnabled()) {
          PageHierarchyUtils.checkPageHierarchyContextIsCopy();
        }
      }

      HierarchyTracker.initCopy();
    } else if (event instanceof CopyPageHierarchyFinishEvent) {
      // No request cache is opened here, because the tracked copies are not saved now. One refresh
      // event is built for the root computed from the event and the tracked pages, using the
      // number of tracked pages as its size. When no root is found, nothing is refreshed, but the
      // tracker is still cleaned up.
      try {
        final List<Page> pages = HierarchyTracker.getPages();
        final Page rootPage = PageHierarchyUtils.calcCopyTreeRoot(event, pages);
        if (rootPage != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Refreshing tree with root page '{}' ({}) "
                + "after receiving tree copy event ...",
                rootPage.getDisplayTitle(), Long.valueOf(rootPage.getId()));
          }

          if (LOG.isWarnEnabled()) {
            PageHierarchyUtils.checkPageHierarchyContextIsCopy();
          }

          final ProjectdocRefreshPageTreeEvent asyncEvent =
              ProjectdocRefreshPageTreeEvent.EventBuilder.a(this,
                  rootPage.getId(), pages.size()).build();
          persistenceServiceTxTemplate.rebuild(asyncEvent);
        }
      } finally {
        HierarchyTracker.cleanup();
      }
    }
  }
}
