/* Stand-in for Confluence's AttachmentEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;

/**
 * An event on the attachments of a piece of content; the content is the one attached to.
 */
public class AttachmentEvent extends ContentEvent
{
  private static final long serialVersionUID = 1L;

  public AttachmentEvent(final Object source, final ContentEntityObject attachedTo)
  {
    super(source, attachedTo);
  }

  public ContentEntityObject getAttachedTo()
  {
    return getContent();
  }
}
