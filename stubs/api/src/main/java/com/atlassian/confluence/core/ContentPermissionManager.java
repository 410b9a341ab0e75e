/* Stand-in for Confluence's ContentPermissionManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the permissions of content; the page manager publishes an event for
 * each permission set or lifted.
 */
public class ContentPermissionManager
{
  // ********************************* Fields *********************************

  private final PageManager pageManager;

  // ****************************** Initializers ******************************

  public ContentPermissionManager(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  /**
   * Replaces the permissions of the given type on the content by the given
   * ones.
   */
  public void setContentPermissions(final List<ContentPermission> permissions,
      final ContentEntityObject entity, final String type)
  {
    final List<ContentPermission> changed = new ArrayList<>(permissions);
    if (entity.getContentPermissionSet(type) != null)
    {
      entity.getContentPermissionSet(type).forEach(changed::add);
    }
    entity.setContentPermissionSet(type,
        new ContentPermissionSet(permissions));
    for (final ContentPermission permission : changed)
    {
      pageManager.publish(new ContentPermissionEvent(this, entity, permission), null);
    }
  }
}
