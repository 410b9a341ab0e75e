/*
 * Wraps an existing Confluence event in a projectdoc event that is marked as preferring
 * asynchronous dispatch. Callers get a builder through EventBuilder.a, which records the
 * authenticated user of the current thread. They then call build, which copies the wrapped event
 * into the final field of a new event object.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.reindex;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import de.cytetix.projectdoc.atlassian.confluence.events.ProjectdocEvent;

/**
 * An asynchronous event wrapping a Confluence event. The event is created for
 * the currently authenticated user.
 */
@AsynchronousPreferred
public class ProjectdocAsyncEvent extends ProjectdocEvent {
    private static final long serialVersionUID = 1L;

    private final ConfluenceEvent event;

    protected ProjectdocAsyncEvent(final EventBuilder builder) {
        super(builder);

        this.event = builder.event;
    }

    public static class EventBuilder extends ProjectdocEventBuilder {
        private final ConfluenceEvent event;

        private EventBuilder(final Object source,
                final ConfluenceUser confluenceUser, ConfluenceEvent event) {
            super(source, confluenceUser);
            this.event = event;
        }

        /**
         * @return a new builder for an asynchronous event wrapping the given
         *         Confluence event.
         */
        public static EventBuilder a(final Object source,
                final ConfluenceEvent event) {
            // The user is read here, on the thread that creates the builder, so the event carries
            // that user even when a listener later runs on another thread.
            return new EventBuilder(source,
                    AuthenticatedUserThreadLocal.get(), event);
        }

        @Override
        public ProjectdocAsyncEvent build() {
            return new ProjectdocAsyncEvent(this);
        }
    }

    public ConfluenceEvent getEvent() {
        return event;
    }

}
