/* Stand-in for Confluence's AttachmentTrashedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;

public class AttachmentTrashedEvent extends AttachmentEvent
{
  private static final long serialVersionUID = 1L;

  public AttachmentTrashedEvent(final Object source, final ContentEntityObject attachedTo)
  {
    super(source, attachedTo);
  }
}
