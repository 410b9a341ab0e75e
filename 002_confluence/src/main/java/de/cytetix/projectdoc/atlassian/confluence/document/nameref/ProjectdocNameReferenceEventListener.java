package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.event.api.EventListener;

/**
 * The {@link ProjectdocNameReferenceEventListener} listens to events related to
 * the name references (see {@link NameReferenceEvent}) and to the completion of
 * page indexing.
 */
public class ProjectdocNameReferenceEventListener
{
  // ****************************** Fields ************************************

  private final ProjectdocNameReferenceService nameReferenceService;

  // ****************************** Constructors ******************************

  public ProjectdocNameReferenceEventListener(
      final ProjectdocNameReferenceService nameReferenceService)
  {
    this.nameReferenceService = nameReferenceService;
  }

  // ****************************** Instance Methods **************************

  @EventListener
  public void onUpdateRequest(final NameReferenceEvent event)
  {
    nameReferenceService.onUpdateRequest(event);
  }

  /**
   * Delegates to the service, which refreshes the recorded pages once the index is up to date.
   */
  @EventListener
  public void onIndexFinished(final PageIndexFinishedEvent event)
  {
    nameReferenceService.onIndexFinished(event);
  }

}
