/*
 * Event carrying the Page whose indexing has completed; ProjectdocNameReferenceEventListener
 * passes it to ProjectdocNameReferenceService.onIndexFinished. Instances come from EventBuilder.a,
 * which records the source, the page and the user authenticated on the publishing thread.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

import de.cytetix.projectdoc.atlassian.confluence.events.ProjectdocEvent;

/**
 * The event signals that indexing of a page is complete.
 */
@AsynchronousPreferred
public class PageIndexFinishedEvent extends ProjectdocEvent
{
  // ****************************** Inner Classes *****************************

  public static class EventBuilder extends ProjectdocEventBuilder
  {
    private Page page;

    private EventBuilder(
        Object source, ConfluenceUser confluenceUser)
    {
      super(source, confluenceUser);
    }

    public static EventBuilder a(Object source, Page page)
    {
      // The user is read from AuthenticatedUserThreadLocal when the builder is created, that is on
      // the thread that publishes the event and not the one that handles it.
      EventBuilder builder =
          new EventBuilder(source, AuthenticatedUserThreadLocal.get());
      builder.page = page;
      return builder;
    }

    @Override
    public PageIndexFinishedEvent build()
    {
      return new PageIndexFinishedEvent(this);
    }
  }

  // ****************************** Fields ************************************

  private final Page page;

  // ****************************** Constructors ******************************

  protected PageIndexFinishedEvent(EventBuilder builder)
  {
    super(builder);
    this.page = builder.page;
  }

  // ****************************** Instance Methods **************************

  public Page getPage()
  {
    return page;
  }

}
