/*
 * Starts name reference processing when documents are created, changed or deleted. Each public
 * method first returns early when the name-reference module is off or the space is being removed,
 * then builds a NameReferenceEvent and either publishes it on the event bus in async mode or
 * passes it directly to ProjectdocNameReferenceService.onUpdateRequest in sync mode. On an update,
 * work happens only when the rendered name changed; the old document is then handled in delete
 * mode before the new one in update mode, with the request cache's future-cache flag switched
 * around each step and restored afterwards.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Objects;

import de.cytetix.projectdoc.atlassian.confluence.admin.config.ProjectdocConfigurationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.HierarchyTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Throws an event to trigger the update of all indirect name references.
 */
public class EventbasedNameReferenceUpdater implements
    NameReferenceUpdaterService {

  private static final Logger LOG = LoggerFactory
      .getLogger(EventbasedNameReferenceUpdater.class);

  private final EventPublisher eventPublisher;

  /**
   * Used only to render the old and new name properties so they can be compared.
   */
  private final DocumentUpdater renderer;

  private final ProjectdocNameReferenceService nameReferenceService;

  private final ProjectdocConfigurationService configurationService;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public EventbasedNameReferenceUpdater(final EventPublisher eventPublisher,
      final DocumentUpdater renderer,
      final ProjectdocNameReferenceService nameReferenceService,
      final ProjectdocConfigurationService configurationService) {
    this.eventPublisher = eventPublisher;
    this.renderer = renderer;
    this.nameReferenceService = nameReferenceService;
    this.configurationService = configurationService;
  }

  @Override
  public void updateNameReferencesOnUpdate(
      @Nullable final PropertiesDocument oldPropertiesDocument,
      final PropertiesDocument newPropertiesDocument, final I18NBean i18n) {
    if (!configurationService.isNameRefsModuleActivated()) {
      if (ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.isDebugEnabled()) {
        ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.debug(
            "Called but execution prevented at:\n{}",
            LoggingUtils.getCytetixStackTrace());
      }
      return;
    }

    // The removal check uses the old document's space; with no old document it is skipped.
    if (null != oldPropertiesDocument) {
      final String spaceKey = oldPropertiesDocument.getSpaceKey();
      if (HierarchyTracker.isRemovalSpaceKey(spaceKey)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Skipping Name Reference processing for space {} "
              + "being deleted.", spaceKey);
        }
        return;
      }
    }

    // With no old document this is true, so a first save always goes on to publish or process.
    if (hasNameChanged(i18n, oldPropertiesDocument, newPropertiesDocument)) {
      final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
      // Without the request-thread cache nothing is published or processed; only a warning is
      // logged.
      if (cache == null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("No cache found to update name references.");
        }
        return;
      }

      final boolean isAsync = configurationService.isAsyncMode();

      // The previous flag is kept so the finally block can put it back whatever the branches do or
      // throw.
      final boolean oldUseFutureRequestCache =
          cache.isFutureRequestCacheInUse();
      try {
        if (isAsync) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Throwing new event for async mode to update old an new "
                + "document for ID {}", newPropertiesDocument.getDocumentId());
          }
          // The old document goes first, in delete mode with the future request cache switched
          // off; the new document follows in update mode with it switched on.
          if (oldPropertiesDocument != null) {
            cache.useFutureRequestCache(false);
            eventPublisher.publish(NameReferenceEvent.EventBuilder
                .createDeleteMode(this, oldPropertiesDocument));
          }

          cache.useFutureRequestCache(true);
          eventPublisher.publish(NameReferenceEvent.EventBuilder
              .createUpdateMode(this, newPropertiesDocument));
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Calling method for sync mode to update old an new "
                + "document for ID {}", newPropertiesDocument.getDocumentId());
          }

          // Same order and flag switching as the async branch, but the service runs each event at
          // once on this thread.
          if (oldPropertiesDocument != null) {
            cache.useFutureRequestCache(false);
            nameReferenceService.onUpdateRequest(NameReferenceEvent.EventBuilder
                .createDeleteMode(this, oldPropertiesDocument));
          }
          cache.useFutureRequestCache(true);
          nameReferenceService.onUpdateRequest(NameReferenceEvent.EventBuilder
              .createUpdateMode(this, newPropertiesDocument));
        }
      } finally {
        // Restores the caller's cache setting, since both branches leave it switched on.
        cache.useFutureRequestCache(oldUseFutureRequestCache);
      }
    }
  }

  @Override
  public void updateNameReferencesOnDelete(
      final PropertiesDocument propertiesDocument) {
    if (!configurationService.isNameRefsModuleActivated()) {
      if (ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.isDebugEnabled()) {
        ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.debug(
            "Called but execution prevented at:\n{}",
            LoggingUtils.getCytetixStackTrace());
      }
      return;
    }

    final String spaceKey = propertiesDocument.getSpaceKey();
    if (HierarchyTracker.isRemovalSpaceKey(spaceKey)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping Name Reference processing for space {} "
            + "being deleted.", spaceKey);
      }
      return;
    }

    // A deleted document is sent in delete mode; unlike updates, no name comparison or cache flag
    // switching takes place.
    final NameReferenceEvent event = NameReferenceEvent.EventBuilder
        .createDeleteMode(this, propertiesDocument);
    execute(event);
  }

  @Override
  public void updateNameReferences(
      final PropertiesDocument propertiesDocument) {
    if (!configurationService.isNameRefsModuleActivated()) {
      if (ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.isDebugEnabled()) {
        ProjectdocLoggingComponents.EVENTING_NAMEREFS_LOG.debug(
            "Called but execution prevented at:\n{}",
            LoggingUtils.getCytetixStackTrace());
      }
      return;
    }

    final String spaceKey = propertiesDocument.getSpaceKey();
    if (HierarchyTracker.isRemovalSpaceKey(spaceKey)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping Name Reference processing for space {} "
            + "being deleted.", spaceKey);
      }
      return;
    }

    // Sent in create mode, whether or not the name changed.
    final NameReferenceEvent event = NameReferenceEvent.EventBuilder
        .createCreateMode(this, propertiesDocument);
    execute(event);
  }

  private void execute(final NameReferenceEvent event) {
    // The mode is read from settings on every call, so a changed setting applies to the next
    // event.
    final boolean isAsync = configurationService.isAsyncMode();
    if (isAsync) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Throwing new event for async mode to update document "
            + "for event: {}", event.getClass().getName());
      }
      eventPublisher.publish(event);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Calling method for sync mode to update document for event: {}",
            event.getClass().getName());
      }
      nameReferenceService.onUpdateRequest(event);
    }
  }

  private boolean hasNameChanged(final I18NBean i18n,
      @Nullable final PropertiesDocument oldDocument,
      final PropertiesDocument newDocument) {
    // Example: old document null and new document present gives true; the null check on the new
    // document only matters here.
    if (null == oldDocument) {
      return newDocument != null;
    }

    // The name property is found under the label the i18n bean returns for the common name key.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final DocumentProperty oldNameProperty = oldDocument.getProperty(nameName);
    final DocumentProperty newNameProperty = newDocument.getProperty(nameName);

    // Despite its name, the called method returns true when the rendered values differ.
    return equalsRenderedValue(oldNameProperty, newNameProperty);
  }

  // Returns true if the rendered values differ.
  private boolean equalsRenderedValue(
      final DocumentProperty oldNameProperty,
      final DocumentProperty newNameProperty) {
    // Both properties are rendered with one fresh conversion context through the DocumentUpdater.
    // A missing property counts as null, so a name present on only one side counts as changed,
    // while both missing counts as unchanged.
    final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();
    final String oldNameValue = oldNameProperty != null ? oldNameProperty
        .renderAndSet(conversionContext, renderer) : null;
    final String newNameValue = newNameProperty != null ? newNameProperty
        .renderAndSet(conversionContext, renderer) : null;
    return !Objects.equal(oldNameValue, newNameValue);
  }

}
