/*
 * Bundles an event source with the Confluence user and a map of context properties captured on the
 * thread that creates it. Callers get a builder through forSource, add context properties, then
 * call build. The event is marked as preferring asynchronous dispatch, so handlers can read these
 * values off the creating thread.
 */
package de.cytetix.projectdoc.atlassian.confluence.events;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Base event.
 */
@AsynchronousPreferred
public class ProjectdocEvent extends EventObject {
  private static final long serialVersionUID = 1L;

  private final ConfluenceUser confluenceUser;
  private final Map<String, Object> threadLocalContext;

  protected ProjectdocEvent(final ProjectdocEventBuilder builder) {
    super(builder.source);
    this.confluenceUser = builder.confluenceUser;
    // The builder's map is shared, not copied, so properties added to the builder after build also
    // appear in this event.
    this.threadLocalContext = builder.threadLocalContext;
  }

  public static class ProjectdocEventBuilder {
    private final Object source;
    private final ConfluenceUser confluenceUser;
    private final Map<String, Object> threadLocalContext = new HashMap<String, Object>();

    protected ProjectdocEventBuilder(final Object source,
        final ConfluenceUser confluenceUser) {
      this.source = source;
      this.confluenceUser = confluenceUser;
    }

    public void addThreadLocalContextProperty(final String key,
        final Object value) {
      threadLocalContext.put(key, value);
    }

    /**
     * The user is read from the calling thread here, not when build runs.
     */
    public static ProjectdocEventBuilder forSource(final Object source) {
      return new ProjectdocEventBuilder(source,
          AuthenticatedUserThreadLocal.get());
    }

    public ProjectdocEvent build() {
      return new ProjectdocEvent(this);
    }
  }

  public ConfluenceUser getConfluenceUser() {
    return confluenceUser;
  }

  public Map<String, Object> getThreadLocalContext() {
    return threadLocalContext;
  }
}
