/*
 * Subscribes to refresh page tree events and forwards each one to the rebuild method of the
 * persistence service. The object registers itself with the event publisher as soon as it is
 * constructed and unregisters when Spring destroys the bean, so it receives events only between
 * those two points.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.reindex;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import de.cytetix.projectdoc.atlassian.confluence.persistence.PersistenceServiceTxTemplate;

import org.springframework.beans.factory.DisposableBean;

/**
 * A listener for events triggered that want a rebuild of the entity.
 */
public class ProjectdocReindexEventListener implements DisposableBean {
    // --- members --------------------------------------------------------------

    private final EventPublisher eventPublisher;

    private final PersistenceServiceTxTemplate persistenceService;

    // --- constructor ----------------------------------------------------------

    public ProjectdocReindexEventListener(final EventPublisher eventPublisher,
            final PersistenceServiceTxTemplate persistenceService) {
        this.eventPublisher = eventPublisher;
        this.persistenceService = persistenceService;

        eventPublisher.register(this);
    }

    // --- DisposableBean ---------------------------------------------------

    @Override
    public void destroy() throws Exception {
        // Without unregistering, the publisher would keep a reference to this listener and go on
        // delivering events after the bean is gone.
        eventPublisher.unregister(this);
    }

    // --- business ---------------------------------------------------------

    @EventListener
    public void onEvent(ProjectdocRefreshPageTreeEvent event) {
        persistenceService.rebuild(event);
    }
}
