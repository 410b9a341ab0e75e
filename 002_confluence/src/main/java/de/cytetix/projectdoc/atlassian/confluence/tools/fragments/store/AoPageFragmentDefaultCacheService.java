/*
 * Caches transcluded page fragment content in an Active Objects table, keyed by page id, fragment
 * id and the transcluding context (heading level, additional heading, numbering, role). Lookups
 * and targeted removals build a where clause from those five keys with a QueryBuilder, find the
 * matching rows in a transaction, then act on them; each delete and each store runs in its own
 * transaction. replace(PageFragment) deletes any rows for the key before storing a new one, while
 * replace(PageFragments) clears a whole page before storing its referenced fragments. The
 * ActiveObjects instance must be set, by constructor or setAo, before any operation.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragment;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragmentId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragments;
import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ProjectdocInternalPageFragmentCacheService}.
 */
public class AoPageFragmentDefaultCacheService
    implements ProjectdocInternalPageFragmentCacheService
{
  // ******************************** Constants *******************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocPageFragmentCacheService.class);

  // ********************************* Fields *********************************

  private ActiveObjects ao;

  // ***************************** Initialization *****************************

  /**
   * Injects the service for persistence.
   * 
   * @param ao
   *          the service to read and write data to the persistence layer.
   */
  public AoPageFragmentDefaultCacheService(ActiveObjects ao)
  {
    this.ao = ao;
  }

  /**
   * Leaves the persistence service unset, so setAo must be called before any operation, as every
   * operation dereferences ao.
   */
  public AoPageFragmentDefaultCacheService()
  {
  }

  @Override
  public void setAo(ActiveObjects ao)
  {
    this.ao = ao;
  }

  // ******************************* Operations *******************************

  private static StringBuilder appendTo(final StringBuilder buffer,
      AoPageFragment o)
  {
    // Formats one row for the duplicate warning in fetch; content must be non-null and is cut to
    // its first 256 characters, so a 1000-character content shows 256 characters followed by " ...
    // <snip>", and the marker is appended even for shorter content.
    final String content = o.getContent();
    buffer.append(o.getUuid()).append(": ").append(o.getPageId()).append('/')
        .append(o.getFragmentId()).append("@Level=").append(o.getHeadingLevel())
        .append(": ")
        .append(content.substring(0, Math.min(256, content.length())))
        .append(" ... <snip>");
    return buffer;
  }

  @Override
  public Content fetchContent(final PageFragmentId id,
      final TranscludingContext context) throws FragmentException
  {
    // Matches on all five key parts, so a fragment cached under a different heading level or role
    // counts as a miss and yields null.
    final QueryBuilder builder = new QueryBuilder();
    builder.add("PAGE_ID = ? AND FRAGMENT_ID = ?", Long.valueOf(id.getPageId()),
        id.getFragmentId());

    // Transcluding context
    final Integer level = context.getHeadingLevel();
    builder.add("HEADING_LEVEL", level);
    final boolean hasAdditionalHeading = context.hasAdditionalHeading();
    builder.add("ADD_HEADING", Boolean.valueOf(hasAdditionalHeading));
    final boolean hasNumber = context.hasNumber();
    builder.add("NUMBERED", Boolean.valueOf(hasNumber));

    // ProjectdocRole
    final String role = context.getProjectdocRole();
    builder.add("PROJECTDOC_ROLE", role);

    final Content content = fetch(builder);
    return content;
  }

  /**
   * Yields a Content only when exactly one row matches; no match returns null, and several matches
   * are treated as an inconsistent cache: they are logged, deleted and reported as a miss.
   */
  private Content fetch(QueryBuilder builder)
  {
    final String query = builder.createQuery();
    final Object[] parameters = builder.getParameters();

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fetching fragment with query {} <= {} resolves to: {} ...",
          new Object[] {query, Arrays.toString(parameters), builder});
    }

    // The parameters array is positional and must line up with the placeholders in the generated
    // query string.
    final AoPageFragment[] aoFragments =
        fetchFragmentsInTransaction(Query.select().where(query, parameters));

    final int count = aoFragments.length;
    if (count == 1)
    {
      final AoPageFragment aoFragment = aoFragments[0];
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetched one fragment with query {} <= {}: {}",
            new Object[] {query, Arrays.toString(parameters),
                ToStringUtils.toString(aoFragment)});
      }
      final Content content = createContent(aoFragment);
      return content;
    }
    else if (count == 0)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetched no fragment with query {} <= {}: ", query,
            Arrays.toString(parameters));
      }
      return null;
    }
    else
    {
      if (LOG.isWarnEnabled())
      {
        final StringBuilder buffer = new StringBuilder(512);
        buffer.append("Found ").append(count)
            .append(" page fragments in cache for query '"
                + query + "' <= '"
                + Arrays.toString(parameters)
                + "' where there should be only one:");
        for (final AoPageFragment aoFragment : aoFragments)
        {
          buffer.append("\n  ");
          appendTo(buffer, aoFragment);
        }
        LOG.warn(buffer.toString());
      }

      // Removing all duplicates, not keeping one, means the next store under this key leaves a
      // single row; control then falls through to return null.
      deleteFragmentsLockFree(aoFragments);
    }

    return null;
  }

  private AoPageFragment[] fetchFragmentsInTransaction(final Query query)
  {
    // Wraps the find in a transaction so the read uses the same transactional handling as the
    // deletes and stores.
    return ao.executeInTransaction(() ->
      {
        final AoPageFragment[] aoFragments = ao.find(AoPageFragment.class,
            query);
        return aoFragments;
      });
  }

  /**
   * Deletes each row in its own transaction rather than one enclosing transaction, so a failure
   * partway leaves the earlier deletions committed.
   */
  private void deleteFragmentsLockFree(final AoPageFragment[] aoFragments)
  {
    final List<AoPageFragment> list =
        new ArrayList<AoPageFragment>(aoFragments.length);
    for (final AoPageFragment aoFragment : aoFragments)
    {
      list.add(aoFragment);
    }

    // Sorting with the comparator makes the deletion order independent of the order in which find
    // returned the rows.
    Collections.sort(list, NaturalFragmentOrderComparator.INSTANCE);

    for (final AoPageFragment aoFragment : list)
    {
      deleteFragmentInTransaction(aoFragment);
    }
  }

  private void deleteFragmentInTransaction(final AoPageFragment aoFragment)
  {
    final String id = aoFragment.getUuid();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Removing page fragment with ID = {}", id);
    }

    ao.executeInTransaction(() ->
      {
        // Deleting by UUID touches only this row; a count of zero means the row was already gone
        // when the delete ran.
        final int count = ao.deleteWithSQL(AoPageFragment.class,
            "UUID = ?", id);

        if (count > 0)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Deleted {} fragments with {}} = {}. Flushing ...",
                count, "UUID", id);
          }
          // Flushing the entity drops its cached values after the row has been deleted.
          ao.flush(aoFragment);
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("No fragments deleted from cache for {} = {}.",
                "UUID", id);
          }
        }
        return null;
      });
  }

  /**
   * Rebuilds the TranscludingContext from the stored columns, so the returned Content carries the
   * same context that served as the lookup key, plus the creation time in epoch milliseconds as
   * written by store.
   */
  private static Content createContent(final AoPageFragment aoFragment)
  {
    final String contentString = aoFragment.getContent();
    final long creationMs = aoFragment.getCreationTimestamp();

    final Integer headingLevel = aoFragment.getHeadingLevel();
    final boolean hasAdditionalHeading = aoFragment.isAddHeading();
    final boolean hasNumber = aoFragment.isNumbered();

    final String projectdocRole = aoFragment.getProjectdocRole();
    final TranscludingContext context = new TranscludingContext(headingLevel,
        hasAdditionalHeading, hasNumber, projectdocRole);

    final Content content = new Content(contentString, context, creationMs);
    return content;
  }

  @Override
  public void removeAllFor(final long pageId) throws FragmentException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Removing all for page {} with PAGE_ID = ?",
          Long.valueOf(pageId));
    }

    // Deletes every row of the page with one SQL statement; flushAll is used because any number of
    // cached entities may be affected, and the count returned from the callback is not passed on.
    ao.executeInTransaction(() ->
      {
        final int count = ao.deleteWithSQL(AoPageFragment.class,
            "PAGE_ID = ?", Long.valueOf(pageId));
        if (count > 0)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Deleted cache from {} fragments for page {}. Flushing ...",
                Integer.valueOf(count), Long.valueOf(pageId));
          }
          ao.flushAll();
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("No fragments deleted from cache for page {}.",
                Long.valueOf(pageId));
          }
        }
        return count;
      });
  }

  @Override
  public void remove(final Long pageId, final String fragmentId,
      final TranscludingContext context) throws FragmentException
  {
    final QueryBuilder builder = new QueryBuilder();
    // Uses the same five-part key as fetchContent, but deletes every match, whereas fetch deletes
    // only when there are duplicates.
    builder.add("PAGE_ID = ? AND FRAGMENT_ID = ?", pageId, fragmentId);

    // Transcluding context
    final Integer level = context.getHeadingLevel();
    builder.add("HEADING_LEVEL", level);
    final boolean hasAdditionalHeading = context.hasAdditionalHeading();
    builder.add("ADD_HEADING", Boolean.valueOf(hasAdditionalHeading));
    final boolean hasNumber = context.hasNumber();
    builder.add("NUMBERED", Boolean.valueOf(hasNumber));

    // ProjectdocRole
    final String role = context.getProjectdocRole();
    builder.add("PROJECTDOC_ROLE", role);

    final AoPageFragment[] aoFragments = fetchFragmentsInTransaction(
        Query.select().where(builder.createQuery(), builder.getParameters()));
    // With no match there is nothing to delete and the call returns quietly.
    if (aoFragments != null && aoFragments.length > 0)
    {
      deleteFragmentsLockFree(aoFragments);
    }
  }

  /**
   * Returns how many old rows were removed before the single new row was stored, e.g. two stale
   * rows for the key give a return value of 2 and leave one row.
   */
  @Override
  public int replace(final PageFragment fragment) throws FragmentException
  {
    final PageFragmentId id = fragment.getId();
    final Content content = fragment.getContent();
    final TranscludingContext context = content.getTranscludingContext();

    final QueryBuilder builder = new QueryBuilder();
    builder.add("PAGE_ID = ? AND FRAGMENT_ID = ?",
        Long.valueOf(id.getPageId()), id.getFragmentId());

    // Transcluding context
    final Integer level = context.getHeadingLevel();
    builder.add("HEADING_LEVEL", level);
    final boolean hasAdditionalHeading = context.hasAdditionalHeading();
    builder.add("ADD_HEADING", Boolean.valueOf(hasAdditionalHeading));
    final boolean hasNumber = context.hasNumber();
    builder.add("NUMBERED", Boolean.valueOf(hasNumber));

    // ProjectdocRole
    final String role = context.getProjectdocRole();
    builder.add("PROJECTDOC_ROLE", role);

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Replacing fragment {} by finding fragments to delete ... {}",
          fragment.getRef(), builder);
    }

    final AoPageFragment[] aoFragments = fetchFragmentsInTransaction(
        Query.select().where(builder.createQuery(), builder.getParameters()));

    // An empty result is expected for a key never cached before; the deletion step is then
    // skipped.
    if (aoFragments != null && aoFragments.length > 0)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Deleting fragments for fragment {}: {}", fragment.getRef(),
            ToStringUtils.toString(aoFragments));
      }

      deleteFragmentsLockFree(aoFragments);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("No fragments to delete for fragment {}.", fragment.getRef());
      }
    }

    // Store runs whether or not anything was deleted, so replace also acts as the first insert for
    // a key.
    store(id, content);

    // Counts rows found for deletion, which matches rows deleted unless some vanished between find
    // and delete.
    return aoFragments != null ? aoFragments.length : 0;
  }

  @Override
  public void replace(final PageFragments fragments)
  {
    // Clearing the whole page first removes rows for fragments the page no longer references; the
    // following stores each commit separately, so the page is not replaced atomically.
    removeAllFor(fragments.getPageId());

    for (final PageFragment fragment : fragments.getReferencedPageFragments())
    {
      final PageFragmentId id = fragment.getId();
      final Content content = fragment.getContent();
      store(id, content);
    }
  }

  private void store(final PageFragmentId id, final Content content)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Storing fragment {} => {} ...", ToStringUtils.toString(id),
          ToStringUtils.toString(content));
    }

    // Each new row gets a fresh UUID from UuidEntity.createDbParam, the identity later used by
    // deleteFragmentInTransaction.
    ao.executeInTransaction(() ->
      {
        final TranscludingContext context = content.getTranscludingContext();
        final AoPageFragment aoInstance = ao.create(AoPageFragment.class,
            UuidEntity.createDbParam(),
            new DBParam("PAGE_ID", Long.valueOf(id.getPageId())),
            new DBParam("FRAGMENT_ID", id.getFragmentId()),
            new DBParam("ADD_HEADING",
                Boolean.valueOf(context.hasAdditionalHeading())),
            new DBParam("NUMBERED",
                Boolean.valueOf(context.hasNumber())),
            new DBParam("HEADING_LEVEL",
                context.getHeadingLevel()),
            new DBParam("PROJECTDOC_ROLE",
                context.getProjectdocRole()),
            new DBParam("CREATION_TIMESTAMP",
                Long.valueOf(content.getCreationDate().getTime())),
            new DBParam("CONTENT", content.toString()));
        // Save within the transaction so the row and its values are written before the transaction
        // commits.
        aoInstance.save();
        return aoInstance;
      });

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fragment {} stored successfully!", ToStringUtils.toString(id));
    }
  }

  @Override
  public Collection<PageFragment> fetchAll()
  {
    // Loads every cached row in one transaction, regardless of page or context.
    final AoPageFragment[] aoFragments = ao.executeInTransaction(() ->
      {
        final AoPageFragment[] found = ao.find(AoPageFragment.class);
        return found;
      });

    // 1024 is only an initial capacity; the list grows for larger caches.
    final Collection<PageFragment> list =
        new ArrayList<PageFragment>(1024);
    for (final AoPageFragment aoFragment : aoFragments)
    {
      // Each row becomes its own PageFragment, so the same fragment cached under several contexts
      // appears once per context.
      final PageFragmentId id = new PageFragmentId(aoFragment.getPageId(),
          aoFragment.getFragmentId());
      final Content content = createContent(aoFragment);
      final PageFragment fragment = new PageFragment(id, content);
      list.add(fragment);
    }

    return list;
  }

  @Override
  public void clearCache()
  {
    ao.executeInTransaction(() ->
      {
        // With no criteria the delete applies to every row of the table, and flushAll runs only
        // when at least one row was removed.
        final int count = ao.deleteWithSQL(AoPageFragment.class, null);
        if (count > 0)
        {
          ao.flushAll();
        }
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cleared cache with " + count + " entries.");
        }
        return null;
      });
  }
}
