package de.cytetix.projectdoc.atlassian.confluence.tools.reindex;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.events.ProjectdocEvent;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.IdMatcher;

/**
 * Fired when a document changes.
 */
@AsynchronousPreferred
public class ProjectdocPropagationEvent extends ProjectdocEvent {

  // *************************** Constants and Fields ****************************

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

  // --- members ---------------------------------------------------------------

  /**
   * A description of the differences between the old and the new document.
   */
  private final Diff diff;

  /**
   * A matcher to determine documents not to progress further during the reindex
   * process.
   */
  private final IdMatcher stopHandlingTransitivity;

  // ****************************** Inner Classes ********************************

  /**
   * The builder to construct the event.
   */
  public static class EventBuilder extends ProjectdocEventBuilder {
    /**
     * A description of the differences between the old and the new document.
     */
    private final Diff diff;

    /**
     * A matcher to determine documents not to progress further during the
     * reindex process.
     */
    private final IdMatcher stopHandlingTransitivity;

    /**
     * Initialises the builder.
     *
     * @param source the source of the event.
     * @param currentUser the user the event is fired for.
     */
    private EventBuilder(final Object source, final ConfluenceUser currentUser,
        final Diff diff, final IdMatcher stopHandlingTransitivity) {
      // The user is fixed when the builder is created, not when the event is built or handled.
      super(source, currentUser);
      this.diff = diff;
      this.stopHandlingTransitivity = stopHandlingTransitivity;
    }

    /**
     * Reads the current user from the calling thread, so this must be called on the request
     * thread; under asynchronous delivery the listener's thread may have no user.
     */
    public static EventBuilder a(final Object source, final Diff diff,
        final IdMatcher stopHandlingTransitivity) {
      final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
      return new EventBuilder(source, currentUser, diff,
          stopHandlingTransitivity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProjectdocPropagationEvent build() {
      return new ProjectdocPropagationEvent(this);
    }
  }

  // ********************************* Methods ***********************************

  /**
   * Initialises the event based on the event builder.
   *
   * @param builder the construction information.
   */
  protected ProjectdocPropagationEvent(final EventBuilder builder) {
    super(builder);
    this.diff = builder.diff;
    this.stopHandlingTransitivity = builder.stopHandlingTransitivity;
  }

  // --- API -------------------------------------------------------------------

  public Diff getDiff() {
    return diff;
  }

  public IdMatcher getStopHandlingTransitivity() {
    return stopHandlingTransitivity;
  }

  /**
   * Delegates to the diff, so a null diff causes a NullPointerException here.
   */
  public long getDocumentId() {
    return diff.getDocumentId();
  }
}
