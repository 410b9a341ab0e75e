/*
 * Carries a request to refresh a page tree, given by a page id and a page count, as a projectdoc
 * event that prefers asynchronous dispatch. EventBuilder.a records the authenticated user of the
 * calling thread together with both values, and build copies them into final fields.
 * ProjectdocReindexEventListener receives these events and passes them on to the persistence
 * service for a rebuild.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.reindex;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import de.cytetix.projectdoc.atlassian.confluence.events.ProjectdocEvent;

/**
 * An asynchronous event requesting the refresh of a page tree. The event is
 * created for the currently authenticated user.
 */
@AsynchronousPreferred
public class ProjectdocRefreshPageTreeEvent extends ProjectdocEvent {
    private static final long serialVersionUID = 1L;

    private final long pageId;

    private final int pageCount;

    protected ProjectdocRefreshPageTreeEvent(final EventBuilder builder) {
        super(builder);

        this.pageId = builder.pageId;
        this.pageCount = builder.pageCount;
    }

    public static class EventBuilder extends ProjectdocEventBuilder {
        private final long pageId;

        private final int pageCount;

        private EventBuilder(final Object source,
                final ConfluenceUser confluenceUser, final long pageId,
                final int pageCount) {
            super(source, confluenceUser);
            this.pageId = pageId;
            this.pageCount = pageCount;
        }

        /**
         * @return a new builder for a refresh page tree event.
         */
        public static EventBuilder a(final Object source,
                final long pageId, final int pageCount) {
            // Reading the user when the builder is created ties the request to whoever published
            // it, not to the thread that later handles it.
            return new EventBuilder(source,
                    AuthenticatedUserThreadLocal.get(), pageId, pageCount);
        }

        @Override
        public ProjectdocRefreshPageTreeEvent build() {
            return new ProjectdocRefreshPageTreeEvent(this);
        }
    }

    public long getPageId() {
        return pageId;
    }

    public int getPageCount() {
        return pageCount;
    }

}
