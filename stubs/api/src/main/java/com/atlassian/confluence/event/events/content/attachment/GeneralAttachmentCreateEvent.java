/* Stand-in for Confluence's GeneralAttachmentCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;

public class GeneralAttachmentCreateEvent extends AttachmentEvent
{
  private static final long serialVersionUID = 1L;

  public GeneralAttachmentCreateEvent(final Object source, final ContentEntityObject attachedTo)
  {
    super(source, attachedTo);
  }
}
