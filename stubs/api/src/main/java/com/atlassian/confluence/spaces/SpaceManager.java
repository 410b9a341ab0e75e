/* Stand-in for Confluence's SpaceManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.event.events.space.SpaceContentWillRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the spaces in memory by key; removes a space with its pages, the page
 * manager publishing the events.
 */
public class SpaceManager
{
  // ********************************* Fields *********************************

  private final Map<String, Space> spaces = new LinkedHashMap<>();

  private long lastId;

  private final PageManager pageManager;

  // ****************************** Initializers ******************************

  public SpaceManager(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  /**
   * Stores the space under its key; a new space gets its id, creator and
   * creation date.
   */
  public synchronized void saveSpace(final Space space)
  {
    final Date now = new Date();
    if (space.getId() == 0)
    {
      space.setId(++lastId);
      space.setCreationDate(now);
      space.setCreator(AuthenticatedUserThreadLocal.get());
    }
    space.setLastModificationDate(now);
    space.setLastModifier(AuthenticatedUserThreadLocal.get());
    spaces.put(space.getKey(), space);
  }

  /**
   * Removes the space: tells that its content will go, removes each of its
   * pages for good and then the space.
   */
  public void removeSpace(final Space space)
  {
    pageManager.publish(new SpaceContentWillRemoveEvent(this, space), null);
    for (final Page page : pageManager.getPages(space, false))
    {
      pageManager.removeContentEntity(page);
    }
    synchronized (this)
    {
      spaces.remove(space.getKey());
    }
    pageManager.publish(new SpaceRemoveEvent(this, space), null);
  }

  /**
   * Returns the space with the key, or {@code null}.
   */
  public synchronized Space getSpace(final String key)
  {
    return spaces.get(key);
  }

  public synchronized List<Space> getAllSpaces()
  {
    return new ArrayList<>(spaces.values());
  }

  /**
   * Returns the keys of the spaces with the status.
   */
  public synchronized List<String> getAllSpaceKeys(final SpaceStatus status)
  {
    final List<String> keys = new ArrayList<>();
    for (final Space space : spaces.values())
    {
      if (space.getSpaceStatus() == status)
      {
        keys.add(space.getKey());
      }
    }
    return keys;
  }

  /**
   * Returns the personal space of the user (key {@code ~<name>}), or
   * {@code null}.
   */
  public Space getPersonalSpace(final User user)
  {
    return user != null ? getSpace("~" + user.getName()) : null;
  }

  /**
   * Returns {@code null}: the stand-in host has no global logo.
   */
  public SpaceLogo getLogoForGlobalcontext()
  {
    // Always null in this stub; Confluence returns the site logo, or its default logo when none is
    // set.
    return null;
  }
}
