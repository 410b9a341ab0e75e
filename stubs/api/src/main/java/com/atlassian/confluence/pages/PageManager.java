/* Stand-in for Confluence's PageManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveCompletedEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the content of the host in memory: pages, blog posts, drafts,
 * attachments and the historical versions of each. Saving new content assigns
 * its id and version 1; saving a new version keeps the former state as a
 * historical version with an id of its own. Saves, moves, the trash, restores
 * and removals publish their events; the index follows the content once they
 * are handled.
 */
public class PageManager
{
  // ********************************* Fields *********************************

  private final Map<Long, ContentEntityObject> entities = new LinkedHashMap<>();

  private long lastId;

  private ConfluenceIndexer indexer;

  private EventPublisher eventPublisher;

  // ********************************* Methods ********************************

  // --- host -----------------------------------------------------------------

  /**
   * Sets the publisher that is told of each saved page (host-facing); saves
   * that suppress events publish nothing.
   */
  public void setEventPublisher(final EventPublisher eventPublisher)
  {
    this.eventPublisher = eventPublisher;
  }

  /**
   * Sets the indexer that is to be told of each saved content.
   */
  public void setIndexer(final ConfluenceIndexer indexer)
  {
    this.indexer = indexer;
  }

  /**
   * Publishes the event, if any (host-facing: the stand-in managers publish
   * through it), and, once it is handled, indexes the content again if it is
   * stored.
   */
  public void publish(final Object event, final ContentEntityObject content)
  {
    indexer.holding(() ->
    {
      if (event != null)
      {
        eventPublisher.publish(event);
      }
      if (content != null && getById(content.getId()) == content)
      {
        indexer.reIndex(content);
      }
    });
  }

  // --- save -----------------------------------------------------------------

  /**
   * Stores the content. New content gets its id, version 1, creator and
   * creation date; the last modifier is the current user unless the save
   * context says to keep it.
   */
  public void saveContentEntity(final ContentEntityObject entity,
      final SaveContext saveContext)
  {
    final boolean created = entity.getId() == 0;
    store(entity, saveContext);
    publish(entity instanceof Page && (saveContext == null || !saveContext.isSuppressEvents())
        ? created ? new PageCreateEvent(this, (Page) entity)
            : new PageUpdateEvent(this, (Page) entity, null) : null, entity);
  }

  private synchronized void store(final ContentEntityObject entity,
      final SaveContext saveContext)
  {
    final Date now = new Date();
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    if (entity.getId() == 0)
    {
      entity.setId(++lastId);
      if (entity.getVersion() == 0)
      {
        entity.setVersion(1);
      }
      if (entity.getCreationDate() == null)
      {
        entity.setCreationDate(now);
      }
      if (entity.getCreator() == null)
      {
        entity.setCreator(user);
      }
      entity.setLastModifier(user);
      entity.setLastModificationDate(now);
    }
    else if (saveContext == null || saveContext.isUpdateLastModifier())
    {
      entity.setLastModifier(user);
      entity.setLastModificationDate(now);
    }
    entities.put(entity.getId(), entity);
  }

  /**
   * Keeps the current state of the content as a historical version, applies
   * the modification and saves the content with the next version number.
   */
  public <T extends ContentEntityObject> void saveNewVersion(
      final T current, final Modification<T> modification,
      final SaveContext saveContext)
  {
    final ContentEntityObject historical = current.clone();
    synchronized (this)
    {
      historical.setId(++lastId);
      historical.setLatestVersion(current);
      entities.put(historical.getId(), historical);

      modification.modify(current);
      current.setVersion(current.getVersion() + 1);
      store(current, saveContext);
    }
    publish(current instanceof Page && (saveContext == null || !saveContext.isSuppressEvents())
        ? new PageUpdateEvent(this, (Page) current, historical) : null, current);
  }

  /**
   * Nothing to do: the stored content is the very object the caller holds.
   */
  public void refreshPage(final Page page)
  {
  }

  /**
   * Makes the page the last child of the new parent; the move completes with
   * the page and its descendants.
   */
  public void movePageAsChild(final Page page, final Page newParent)
  {
    synchronized (this)
    {
      if (page.getParent() != null)
      {
        page.getParent().removeChild(page);
      }
      newParent.addChild(page);
    }
    final List<Page> moved = new ArrayList<>(page.getDescendants());
    moved.add(0, page);
    publish(new PageMoveCompletedEvent(page, moved), page);
  }

  /**
   * Puts the page into the trash: it is no longer current and leaves the
   * children of its parent.
   */
  public void trashPage(final AbstractPage page, final DefaultDeleteContext deleteContext)
  {
    synchronized (this)
    {
      page.setContentStatus(ContentEntityObject.DELETED);
      if (page instanceof Page && ((Page) page).getParent() != null)
      {
        ((Page) page).getParent().removeChild((Page) page);
      }
    }
    publish(page instanceof Page ? new PageTrashedEvent(this, (Page) page) : null, page);
  }

  /**
   * Takes the page out of the trash, back among the children of its parent.
   */
  public void restorePage(final Page page)
  {
    synchronized (this)
    {
      page.setContentStatus(ContentEntityObject.CURRENT);
      if (page.getParent() != null)
      {
        page.getParent().addChild(page);
      }
    }
    publish(new PageRestoreEvent(this, page), page);
  }

  /**
   * Removes the content with its historical versions for good (a page also
   * from the children of its parent), after its remove event is handled.
   */
  public void removeContentEntity(final ContentEntityObject entity)
  {
    indexer.holding(() ->
    {
      publish(entity instanceof Page ? new PageRemoveEvent(this, (Page) entity) : null, null);
      synchronized (this)
      {
        entities.values().removeIf(stored -> stored.getLatestVersion() == entity);
        if (entity instanceof Page && ((Page) entity).getParent() != null)
        {
          ((Page) entity).getParent().removeChild((Page) entity);
        }
      }
      entity.setContentStatus(ContentEntityObject.DELETED);
      indexer.reIndex(entity);
    });
  }

  // --- find -----------------------------------------------------------------

  /**
   * Returns the content with the given id, of any type and version, or
   * {@code null}.
   */
  public synchronized ContentEntityObject getById(final long id)
  {
    return entities.get(id);
  }

  public AbstractPage getAbstractPage(final long id)
  {
    final ContentEntityObject entity = getById(id);
    return entity instanceof AbstractPage ? (AbstractPage) entity : null;
  }

  public Page getPage(final long id)
  {
    final ContentEntityObject entity = getById(id);
    return entity instanceof Page ? (Page) entity : null;
  }

  public BlogPost getBlogPost(final long id)
  {
    final ContentEntityObject entity = getById(id);
    return entity instanceof BlogPost ? (BlogPost) entity : null;
  }

  /**
   * Returns the pages with the given ids, skipping the ids of no page.
   */
  public List<Page> getPages(final List<Long> ids)
  {
    final List<Page> pages = new ArrayList<>(ids.size());
    for (final Long id : ids)
    {
      final Page page = getPage(id);
      if (page != null)
      {
        pages.add(page);
      }
    }
    return pages;
  }

  /**
   * Returns the current page with the title in the space, or {@code null}.
   */
  public synchronized Page getPage(final String spaceKey, final String title)
  {
    for (final Page page : getLatestPages())
    {
      if (page.isCurrent() && Objects.equals(spaceKey, page.getSpaceKey())
          && Objects.equals(title, page.getTitle()))
      {
        return page;
      }
    }
    return null;
  }

  /**
   * Returns the latest versions of the pages of the space, only the current
   * ones if asked.
   */
  public synchronized List<Page> getPages(final Space space,
      final boolean currentOnly)
  {
    final List<Page> pages = new ArrayList<>();
    for (final Page page : getLatestPages())
    {
      if (Objects.equals(space.getKey(), page.getSpaceKey())
          && (!currentOnly || page.isCurrent()))
      {
        pages.add(page);
      }
    }
    return pages;
  }

  /**
   * Returns the current pages of the space that have no parent.
   */
  public synchronized List<Page> getTopLevelPages(final Space space)
  {
    final List<Page> pages = new ArrayList<>();
    for (final Page page : getPages(space, true))
    {
      if (page.getParent() == null)
      {
        pages.add(page);
      }
    }
    return pages;
  }

  public ListBuilder<Page> getTopLevelPagesBuilder(final Space space)
  {
    return new ListBuilder<>(getTopLevelPages(space));
  }

  public List<Page> getDescendants(final Page page)
  {
    return page.getDescendants();
  }

  // --- versions -------------------------------------------------------------

  /**
   * Returns the version before the given one, or {@code null}.
   */
  public ContentEntityObject getPreviousVersion(final ContentEntityObject entity)
  {
    return getVersion(entity.getLatestVersion(), entity.getVersion() - 1);
  }

  /**
   * Returns the version after the given one, or {@code null} if it is the
   * latest.
   */
  public ContentEntityObject getNextVersion(final ContentEntityObject entity)
  {
    return entity.isLatestVersion() ? null
        : getVersion(entity.getLatestVersion(), entity.getVersion() + 1);
  }

  /**
   * Returns the given version of the page, or {@code null}.
   */
  public Page getPageByVersion(final Page page, final int version)
  {
    final ContentEntityObject entity = getVersion(page.getLatestVersion(), version);
    return entity instanceof Page ? (Page) entity : null;
  }

  /**
   * Returns the summaries of all versions of the content, the latest first.
   */
  public synchronized List<VersionHistorySummary> getVersionHistorySummaries(
      final ContentEntityObject entity)
  {
    final List<ContentEntityObject> versions = getVersions(entity.getLatestVersion());
    versions.sort(Comparator.comparingInt(ContentEntityObject::getVersion)
        .reversed());
    final List<VersionHistorySummary> summaries = new ArrayList<>(versions.size());
    for (final ContentEntityObject version : versions)
    {
      summaries.add(new VersionHistorySummary(version));
    }
    return summaries;
  }

  // --- internal -------------------------------------------------------------

  synchronized List<ContentEntityObject> getEntities()
  {
    return new ArrayList<>(entities.values());
  }

  private synchronized ContentEntityObject getVersion(
      final ContentEntityObject latest, final int version)
  {
    for (final ContentEntityObject entity : getVersions(latest))
    {
      if (entity.getVersion() == version)
      {
        return entity;
      }
    }
    return null;
  }

  private List<ContentEntityObject> getVersions(final ContentEntityObject latest)
  {
    final List<ContentEntityObject> versions = new ArrayList<>();
    versions.add(latest);
    for (final ContentEntityObject entity : entities.values())
    {
      if (!entity.isLatestVersion() && entity.getLatestVersion() == latest)
      {
        versions.add(entity);
      }
    }
    return versions;
  }

  private List<Page> getLatestPages()
  {
    final List<Page> pages = new ArrayList<>();
    for (final ContentEntityObject entity : entities.values())
    {
      if (entity instanceof Page && entity.isLatestVersion())
      {
        pages.add((Page) entity);
      }
    }
    return pages;
  }
}
