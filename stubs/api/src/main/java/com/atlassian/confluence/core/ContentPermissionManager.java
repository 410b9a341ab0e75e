/* Stand-in for Confluence's ContentPermissionManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.List;

/**
 * Sets the permissions of content.
 */
public class ContentPermissionManager
{
  // ********************************* Methods ********************************

  /**
   * Replaces the permissions of the given type on the content by the given
   * ones.
   */
  public void setContentPermissions(final List<ContentPermission> permissions,
      final ContentEntityObject entity, final String type)
  {
    entity.setContentPermissionSet(type,
        new ContentPermissionSet(permissions));
  }
}
