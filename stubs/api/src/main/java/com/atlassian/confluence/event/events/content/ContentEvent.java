/* Stand-in for Confluence's ContentEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * An event on a piece of content.
 */
public class ContentEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final ContentEntityObject content;

  public ContentEvent(final Object source, final ContentEntityObject content)
  {
    super(source);
    this.content = content;
  }

  public ContentEntityObject getContent()
  {
    return content;
  }
}
