/*
 * Event carrying a projectdoc document to be rewritten, built through the nested builder and
 * dispatched, preferably asynchronously, to listeners such as UpdateDocumentEventListener.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence.events;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.events.ProjectdocEvent;

/**
 * Event to update a {@link ProjectdocDocument}.
 *
 */
@AsynchronousPreferred
public class UpdateDocumentEvent extends ProjectdocEvent
{
  private static final long serialVersionUID = 1L;

  private final ProjectdocDocument document;

  /**
   * Takes the document from the builder; the source and the user are handled by the superclass
   * builder.
   */
  protected UpdateDocumentEvent(final EventBuilder builder)
  {
    super(builder);
    this.document = builder.document;
  }

  public static class EventBuilder extends ProjectdocEventBuilder
  {
    private final ProjectdocDocument document;

    private EventBuilder(final Object source, final ConfluenceUser confluenceUser,
        final ProjectdocDocument document)
    {
      super(source, confluenceUser);
      this.document = document;
    }

    /**
     * Reads the user from AuthenticatedUserThreadLocal at creation time, on the publishing thread,
     * so the event keeps that user even when it is handled on another thread.
     */
    public static EventBuilder a(final Object source, final ProjectdocDocument document)
    {
      return new EventBuilder(source, AuthenticatedUserThreadLocal.get(), document);
    }

    @Override
    public UpdateDocumentEvent build()
    {
      return new UpdateDocumentEvent(this);
    }
  }

  public ProjectdocDocument getDocument()
  {
    return document;
  }
}
