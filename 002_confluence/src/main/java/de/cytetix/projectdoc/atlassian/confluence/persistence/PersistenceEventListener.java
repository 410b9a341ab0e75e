/*
 * Forwards page, attachment, label, permission, space and page-hierarchy events from Confluence
 * into the persistence service, one event at a time and on the thread that published it. The
 * constructor registers the listener with the publisher and destroy() unregisters it. Every
 * @EventListener method passes its event to throwEvent(), which logs it and asks preventEvent()
 * whether to skip it. An event goes ahead unless the current thread is a publishing thread or a
 * thread named in the bulk-events system property. Each event that goes ahead is wrapped in a
 * ProjectdocAsyncEvent and handed straight to PersistenceService.onAsyncEvent().
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRestoreEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveCompletedEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.pagehierarchy.AbstractPageHierarchyEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.event.events.space.SpaceContentWillRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.integration.comala.publisher.ComalaPublisherHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.DefaultAccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.reindex.ProjectdocAsyncEvent;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listens for events that change the way the projectdoc documents are
 * persisted.
 */
public class PersistenceEventListener implements DisposableBean
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(PersistenceEventListener.class);

  // --- members --------------------------------------------------------------

  /**
   * The publisher to subscribe to.
   */
  private final EventPublisher eventPublisher;

  /**
   * Builds the I18NBean that each preventEvent() call needs for its publisher helper.
   */
  private final I18nService i18nService;

  /**
   * Consulted only for read-only mode, which changes logging and not the decision.
   */
  private final AccessControlService accessControlService;

  /**
   * Receives every event that is not prevented, through processAsyncEventInSyncMode().
   */
  private final PersistenceService persistenceService;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   * 
   * @param eventPublisher the publisher to subscribe to.
   */
  public PersistenceEventListener(final EventPublisher eventPublisher,
      final I18nService i18nService,
      final DefaultAccessControlService accessControlService,
      final PersistenceService persistenceService)
  {
    this.eventPublisher = eventPublisher;
    this.i18nService = i18nService;
    this.accessControlService = accessControlService;
    this.persistenceService = persistenceService;

    // Registering inside the constructor means events can arrive as soon as the bean exists, so
    // every field must be assigned before this call.
    eventPublisher.register(this);
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() throws Exception
  {
    // Without this call the publisher would keep a reference to the disposed bean and go on
    // delivering events to it.
    eventPublisher.unregister(this);
  }

  /**
   * Performs checks to see if the event should be prevented. That is, if the
   * current thread is a publishing thread or a listed bulk events thread.
   * Read-only mode is only logged.
   * 
   * @param event the event to be prevented.
   * @return {@code true} if and only if the event should be prevented.
   */
  private boolean preventEvent(final ConfluenceEvent event)
  {
    // Read-only mode only adds a debug line; it never feeds into the returned flag, so events
    // still reach the persistence service while read-only.
    final boolean readOnlyMode = accessControlService.isReadOnlyMode();
    if (readOnlyMode)
    {
      LOG.debug("Preventing event '{}' for page {} due to read-only-mode.",
          event.getClass().getName(), event instanceof ContentEvent
              ? ((ContentEvent) event).getContent().getIdAsString()
              : "<unknown>");
    }
    final I18NBean i18n = i18nService.createI18n();
    // A new helper is built for each event from a fresh I18NBean; nothing is cached between calls.
    final ComalaPublisherHelper comala = new ComalaPublisherHelper(i18n);
    // Either check alone prevents the event; the bulk-events check only runs when the thread is
    // not a publishing thread.
    final boolean doPrevent = comala.isPublishingThread()
        || PreventBulkEvents.isBulkEventsThread();
    if (doPrevent)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Preventing event '{}' for page {}.",
            event.getClass().getName(), event instanceof ContentEvent
                ? ((ContentEvent) event).getContent().getIdAsString()
                : "<unknown>");
      }
    }
    return doPrevent;
  }

  private void throwEvent(final ConfluenceEvent event)
  {
    if (ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.isDebugEnabled())
    {
      ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.debug(
          "Persistence event listener starts processing {} event: {}",
          event.getClass().getName(),
          ToStringBuilder.reflectionToString(event, ToStringStyle.JSON_STYLE));
    }

    // Prevented events are dropped without a wrapper being built, so the persistence service never
    // sees them.
    if (!preventEvent(event))
    {
      // The wrapper records this listener as the source along with the original event.
      final ProjectdocAsyncEvent asyncEvent =
          ProjectdocAsyncEvent.EventBuilder.a(this, event).build();

      processAsyncEventInSyncMode(event, asyncEvent);
    }
  }

  /**
   * Despite the name, the service is called directly on the calling thread, so its work and any
   * exception it throws happen inside event delivery.
   */
  private void processAsyncEventInSyncMode(final ConfluenceEvent event,
      final ProjectdocAsyncEvent asyncEvent)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calling method for sync mode: {}", event.getClass().getName());
    }

    // The cache is logged only when the current thread already has one; this method never creates
    // it.
    if (ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.isDebugEnabled()
        && RequestThreadLocal.hasCache())
    {
      final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
      ProjectdocLoggingComponents.PERSISTENCE_EVENTS_LOG.debug(
          "Cache configuration for sync event: {}", cache);
    }

    persistenceService.onAsyncEvent(asyncEvent);
  }

  // ********************************** Facets ********************************

  @EventListener
  public void onAttachment(final AttachmentTrashedEvent event)
  {
    // Like every facet below, this forwards the event unchanged, so all event types go through the
    // same prevention and dispatch path.
    throwEvent(event);
  }

  /**
   * The five attachment overloads differ only in parameter type, which the event system uses to
   * choose the method.
   */
  @EventListener
  public void onAttachment(final GeneralAttachmentCreateEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onAttachment(final GeneralAttachmentRemoveEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onAttachment(final GeneralAttachmentRestoreEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onAttachment(final GeneralAttachmentUpdateEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onLabelAdd(final LabelAddEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onLabelRemove(final LabelRemoveEvent event)
  {
    throwEvent(event);
  }

  /**
   * Permission changes go through as well, since they can change who may see a document.
   */
  @EventListener
  public void onPermissionChange(final ContentPermissionEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onPageCreate(final PageCreateEvent event)
  {
    throwEvent(event);
  }

  /**
   * Blueprint creation has its own event type, so it needs its own method beside the plain
   * page-create one.
   */
  @EventListener
  public void onPageCreate(final BlueprintPageCreateEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onPageUpdate(final PageUpdateEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onPageRestore(final PageRestoreEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onPageDelete(final PageRemoveEvent event)
  {
    throwEvent(event);
  }

  /**
   * Trashing and removal are both treated as page deletion and forwarded the same way.
   */
  @EventListener
  public void onPageDelete(final PageTrashedEvent event)
  {
    throwEvent(event);
  }

  /**
   * The space removal events are forwarded both before the space content is removed and after the
   * space is removed.
   */
  @EventListener
  public void onSpaceRemoveStartEvent(final SpaceContentWillRemoveEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onSpaceRemoveEvent(final SpaceRemoveEvent event)
  {
    throwEvent(event);
  }

  @EventListener
  public void onPageHierarchyMoveEvent(final PageMoveCompletedEvent event)
  {
    throwEvent(event);
  }

  /**
   * The parameter is the abstract hierarchy event type, unlike the other facets, which take
   * concrete event types.
   */
  @EventListener
  public void onPageHierarchyEvent(final AbstractPageHierarchyEvent event)
  {
    throwEvent(event);
  }
}
