/* Stand-in for Confluence's ContentPermissionEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.security.ContentPermission;

/**
 * A permission of a piece of content was changed.
 */
public class ContentPermissionEvent extends ContentEvent
{
  private static final long serialVersionUID = 1L;

  private final ContentPermission contentPermission;

  public ContentPermissionEvent(final Object source, final ContentEntityObject content,
      final ContentPermission contentPermission)
  {
    super(source, content);
    this.contentPermission = contentPermission;
  }

  public ContentPermission getContentPermission()
  {
    return contentPermission;
  }
}
