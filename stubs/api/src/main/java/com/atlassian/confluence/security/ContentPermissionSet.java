/* Stand-in for Confluence's ContentPermissionSet (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The permissions of one type set on content.
 */
public class ContentPermissionSet implements Iterable<ContentPermission>
{
  // ********************************* Fields *********************************

  private final List<ContentPermission> permissions;

  // ****************************** Initializers ******************************

  public ContentPermissionSet(final List<ContentPermission> permissions)
  {
    this.permissions = new ArrayList<>(permissions);
  }

  // ********************************* Methods ********************************

  public int size()
  {
    return permissions.size();
  }

  @Override
  public Iterator<ContentPermission> iterator()
  {
    return permissions.iterator();
  }
}
