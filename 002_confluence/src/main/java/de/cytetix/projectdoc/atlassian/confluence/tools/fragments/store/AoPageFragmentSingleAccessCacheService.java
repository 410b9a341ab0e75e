/*
 * Caches transcluded page-fragment content in the database through ActiveObjects. Each row is
 * keyed by page id and fragment id plus the transclusion context: heading level,
 * additional-heading flag, numbering flag and projectdoc role. Lookup, single removal and single
 * replacement build the same WHERE clause with QueryBuilder, fetch the matching rows in one
 * transaction, then delete them one at a time, each in its own transaction, sorted by
 * NaturalFragmentOrderComparator. A lookup that finds several rows treats them as inconsistent,
 * deletes them all and reports a miss. The ao field must be set through the constructor or setAo
 * before any database method runs.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragment;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragmentId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AoPageFragmentSingleAccessCacheService
    implements ProjectdocInternalPageFragmentCacheService
{
  // /////////////////////////////////////////////////////////////////////////
  // CONSTANTS

  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocPageFragmentCacheService.class);

  // /////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR

  /**
   * Initializes an instance with all dependencies.
   * 
   * @param ao
   *          the database.
   */
  public AoPageFragmentSingleAccessCacheService(final ActiveObjects ao)
  {
    this.ao = ao;
  }

  /**
   * Default constructor. The AO instance is to be set via
   * {@link #setAo(ActiveObjects)}.
   */
  public AoPageFragmentSingleAccessCacheService()
  {
    // empty by intention
  }

  // /////////////////////////////////////////////////////////////////////////
  // PROPERTIES

  /**
   * The manager to access information stored in the database.
   */
  private ActiveObjects ao;

  /**
   * Sets the AO instance.
   * 
   * @param ao
   *          the AO instance.
   */
  @Override
  public void setAo(final ActiveObjects ao)
  {
    // This replaces any instance given to the constructor. Every database method reads the field
    // when it runs, so a later call uses the new instance.
    this.ao = ao;
  }

  /**
   * Builds a string representation of a cache entry from a page fragment.
   * 
   * @param buffer
   *          the buffer to collect the string representation into.
   * @param o
   *          the fragment to display.
   * 
   * @return the buffer with the string representation appended.
   */
  private static StringBuilder appendTo(final StringBuilder buffer,
      final AoPageFragment o)
  {
    final String content = o.getContent();
    buffer
        .append(o.getUuid()).append(": ")
        .append(o.getPageId()).append('/').append(o.getFragmentId())
        .append("@Level=").append(o.getHeadingLevel())
        .append(": ").append(content.substring(0, Math.min(256, content.length())))
        .append(" ... <snip>");
    return buffer;
  }

  // ////////////////////////////////////////////////////////////////////////
  // COMMON

  /**
   * {@inheritDoc}
   */
  @Override
  public Content fetchContent(final PageFragmentId id,
      final TranscludingContext context) throws FragmentException
  {
    // The query starts as "PAGE_ID = ? AND FRAGMENT_ID = ?" with two parameters. Each later add
    // appends " AND COLUMN = ?" and binds the value. For a null value it appends " IS NULL" and
    // binds nothing, so the ? marks and the parameters stay aligned.
    final QueryBuilder builder = new QueryBuilder();
    builder.add(PAGE_ID_AND_FRAGMENT_ID, id.getPageId(), id.getFragmentId());
    // A null heading level becomes "HEADING_LEVEL IS NULL", because "= ?" bound to null would
    // match no row in SQL. The boolean flags are boxed and never null, so they always bind a
    // parameter.
    final Integer level = context.getHeadingLevel();
    builder.add(COLUMN_HEADING_LEVEL, level);
    final boolean hasAdditionalHeading = context.hasAdditionalHeading();
    builder.add(COLUMN_HAS_ADDITIONAL_HEADING, hasAdditionalHeading);
    final boolean hasNumber = context.hasNumber();
    builder.add(COLUMN_HAS_NUMBER, hasNumber);
    final String role = context.getProjectdocRole();
    builder.add(COLUMN_PROJECTDOC_ROLE, role);

    // The stored context must match the requested one column for column. Content cached under
    // heading level 2 is not returned for a request at level 3.
    return fetch(builder);
  }

  /**
   * Tries to fetch a single page fragment from the database.
   * 
   * <p>
   * If there are more than one entry in the cache, all fragments will be
   * removed.
   * </p>
   * 
   * @param builder
   *          the builder to construct the query for the fragment.
   * 
   * @return the fetched fragment, or <code>null</code> if no entry could be
   *         found in the cache.
   */
  private Content fetch(final QueryBuilder builder)
  {
    final String query = builder.createQuery();
    final Object[] parameters = builder.getParameters();
    // The guard skips the Arrays.toString call when debug output is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fetching fragment with query {} <= {} resolves to: {} ...",
          query, Arrays.toString(parameters), builder);
    }
    // The select runs in its own transaction. The returned entities are read after that
    // transaction has ended.
    final AoPageFragment[] aoFragments =
        fetchFragmentsInTransaction(Query.select().where(query, parameters));
    final int count = aoFragments.length;

    if (count == 1)
    {
      final AoPageFragment aoFragment = aoFragments[0];

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetched one fragment with query {} <= {}: {}", query,
            Arrays.toString(parameters), ToStringUtils.toString(aoFragment));
      }

      // The returned content carries a context rebuilt from the stored columns, not the context
      // object the caller passed in.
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
      // delete inconsistent cache entry
      if (LOG.isWarnEnabled())
      {
        // The warning text is only built when warn logging is enabled. The deletion below runs
        // whether or not anything is logged.
        final StringBuilder buffer = new StringBuilder(512);
        buffer
            .append("Found ").append(count)
            .append(" page fragments in cache for query '" + query + "' <= '"
                + Arrays.toString(parameters) + "' where there should be only one:");
        for (final AoPageFragment aoFragment : aoFragments)
        {
          buffer.append("\n  ");
          appendTo(buffer, aoFragment);
        }
        LOG.warn(buffer.toString());
      }

      // Every duplicate is removed rather than all but one, so the next lookup with the same key
      // finds no row and returns null.
      deleteFragmentsLockFree(aoFragments);

      return null;
    }
  }

  /**
   * Fetches page fragments from the database using the provided query.
   * 
   * @param query
   *          the method to fetch the fragments.
   * 
   * @return the found fragments.
   */
  private AoPageFragment[] fetchFragmentsInTransaction(final Query query)
  {
    // executeInTransaction hands back whatever the callback returns, here the array found by the
    // query.
    return ao.executeInTransaction(new TransactionCallback<AoPageFragment[]>()
    {
      @Override
      public AoPageFragment[] doInTransaction()
      {
        final AoPageFragment[] aoFragments =
            ao.find(AoPageFragment.class, query);
        return aoFragments;
      }
    });
  }

  /**
   * Deletes the provided fragments in natural order without locking on the
   * fragment cache.
   * 
   * @param aoFragments
   *          the fragments to delete.
   * 
   * @see NaturalFragmentOrderComparator
   */
  private void deleteFragmentsLockFree(final AoPageFragment[] aoFragments)
  {
    // The array is copied into a list so it can be sorted without reordering the caller's array.
    final List<AoPageFragment> list =
        new ArrayList<AoPageFragment>(aoFragments.length);
    for (final AoPageFragment aoFragment : aoFragments)
    {
      list.add(aoFragment);
    }
    // All rows from one of this class's keyed queries share a single page id, so the comparator
    // reports them as equal. Because Collections.sort is stable, they then keep the order in which
    // they were found.
    Collections.sort(list, NaturalFragmentOrderComparator.INSTANCE);

    for (final AoPageFragment aoFragment : list)
    {
      // Each row is deleted in a separate transaction. If a later deletion fails, the earlier ones
      // stay committed.
      deleteFragmentInTransaction(aoFragment);
    }
  }

  /**
   * Deletes a fragment from the cache in a transaction safe way.
   * 
   * @param aoFragment
   *          the fragment to delete.
   */
  private void deleteFragmentInTransaction(final AoPageFragment aoFragment)
  {
    // The UUID is read before the transaction starts and is the only value the delete statement
    // uses.
    final String id = aoFragment.getUuid();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Removing page fragment with {} = {}", "UUID", id);
    }

    ao.executeInTransaction(new TransactionCallback<Void>()
    {
      @Override
      public Void doInTransaction()
      {
        // deleteWithSQL returns the number of rows removed, which is 0 if no row with this UUID
        // remains. In that case nothing is flushed.
        final int count =
            ao.deleteWithSQL(AoPageFragment.class, "UUID = ?", id);
        if (count > 0)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Deleted {} fragments with {} = {}. Flushing ...", count,
                "UUID", id);
          }

          // This flushes the cached values AO holds for this entity, so later reads of it go to
          // the database again.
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
      }
    });
  }

  /**
   * Creates the fragment content associated with the cached page fragment.
   * 
   * @param aoFragment
   *          the cached fragment to return the fragment content for.
   * 
   * @return the newly created fragment content.
   */
  private static Content createContent(final AoPageFragment aoFragment)
  {
    final String contentString = aoFragment.getContent();
    // The timestamp is the stored creation time in milliseconds, as written by store from
    // getCreationDate().getTime().
    final long creationMs = aoFragment.getCreationTimestamp();

    final Integer headingLevel = aoFragment.getHeadingLevel();
    final boolean hasAdditionalHeading = aoFragment.isAddHeading();
    final boolean hasNumber = aoFragment.isNumbered();
    final String projectdocRole = aoFragment.getProjectdocRole();
    // The context is rebuilt from the four stored key columns, in the same order the query checks
    // them.
    final TranscludingContext context =
        new TranscludingContext(headingLevel, hasAdditionalHeading, hasNumber,
            projectdocRole);
    final Content content = new Content(contentString, context, creationMs);

    return content;
  }

  // ////////////////////////////////////////////////////////////////////////
  // REMOVAL

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeAllFor(final long pageId) throws FragmentException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Removing all for page {} with {} = ?", pageId, COLUMN_PAGE_ID);
    }

    ao.executeInTransaction(new TransactionCallback<Integer>()
    {
      @Override
      public Integer doInTransaction()
      {
        // The delete filters on page id only, so every fragment id and every context cached for
        // the page is removed in one statement.
        final int count =
            ao.deleteWithSQL(AoPageFragment.class, COLUMN_PAGE_ID + " = ?",
                pageId);
        if (count > 0)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Deleted cache from {} fragments for page {}. Flushing ...",
                count, pageId);
          }

          // flushAll is used because the individual deleted entities are not known here, only
          // their count.
          ao.flushAll();
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("No fragments deleted from cache for page {}.", pageId);
          }
        }

        // The count is returned from the callback, but removeAllFor ignores it.
        return count;
      };
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(final Long pageId, final String fragmentId,
      final TranscludingContext context) throws FragmentException
  {
    // This builds the same key as fetchContent. Unlike fetch, any number of matching rows is
    // deleted here, and no warning is logged for duplicates.
    final QueryBuilder builder = new QueryBuilder();
    builder.add(PAGE_ID_AND_FRAGMENT_ID, pageId, fragmentId);
    final Integer level = context.getHeadingLevel();
    builder.add(COLUMN_HEADING_LEVEL, level);
    final boolean hasAdditionalHeading = context.hasAdditionalHeading();
    builder.add(COLUMN_HAS_ADDITIONAL_HEADING, hasAdditionalHeading);
    final boolean hasNumber = context.hasNumber();
    builder.add(COLUMN_HAS_NUMBER, hasNumber);
    final String role = context.getProjectdocRole();
    builder.add(COLUMN_PROJECTDOC_ROLE, role);

    final AoPageFragment[] aoFragments =
        fetchFragmentsInTransaction(Query.select().where(builder.createQuery(),
            builder.getParameters()));

    if ((aoFragments != null) && (aoFragments.length > 0))
    {
      deleteFragmentsLockFree(aoFragments);
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // PUT

  /**
   * {@inheritDoc}
   */
  @Override
  public int replace(final PageFragment fragment) throws FragmentException
  {
    final PageFragmentId id = fragment.getId();
    final Content content = fragment.getContent();
    final TranscludingContext context = content.getTranscludingContext();

    final QueryBuilder builder = new QueryBuilder();
    builder.add(PAGE_ID_AND_FRAGMENT_ID, id.getPageId(), id.getFragmentId());
    final Integer level = context.getHeadingLevel();
    builder.add(COLUMN_HEADING_LEVEL, level);
    final boolean hasAdditionalHeading = context.hasAdditionalHeading();
    builder.add(COLUMN_HAS_ADDITIONAL_HEADING, hasAdditionalHeading);
    final boolean hasNumber = context.hasNumber();
    builder.add(COLUMN_HAS_NUMBER, hasNumber);
    final String role = context.getProjectdocRole();
    builder.add(COLUMN_PROJECTDOC_ROLE, role);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Replacing fragment {} by finding fragments to delete ... {}",
          fragment.getRef(), builder);
    }
    // Existing rows for exactly this key are found first. Rows for the same fragment under another
    // context stay in place.
    final AoPageFragment[] aoFragments =
        fetchFragmentsInTransaction(Query.select().where(builder.createQuery(),
            builder.getParameters()));

    if ((aoFragments != null) && (aoFragments.length > 0))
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

    // The new row is written in a separate transaction after the deletions. Between the two, a
    // lookup for this key finds no row.
    store(id, content);

    // The return value is the number of old rows found, not counting the new row. Two stale
    // duplicates give 2; a first-time store gives 0.
    return aoFragments != null ? aoFragments.length : 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void replace(final PageFragments fragments)
  {
    // All rows for the page are removed first, then each referenced fragment is stored in its own
    // transaction. A failure part way through leaves the page with only some fragments cached.
    removeAllFor(fragments.getPageId());

    for (final PageFragment fragment : fragments.getReferencedPageFragments())
    {
      final PageFragmentId id = fragment.getId();
      final Content content = fragment.getContent();

      store(id, content);
    }
  }

  /**
   * Stores the page fragment with its embedded content into the cache.
   * 
   * @param id
   *          the id of the source page fragment.
   * @param content
   *          the transcluded content.
   */
  private void store(final PageFragmentId id, final Content content)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Storing fragment {} => {} ...", ToStringUtils.toString(id),
          ToStringUtils.toString(content));
    }
    // Every call creates a new row without checking for an existing one. Callers in this class
    // delete matching rows before calling it.
    ao.executeInTransaction(new TransactionCallback<AoPageFragment>()
    {
      @Override
      public AoPageFragment doInTransaction()
      {
        final TranscludingContext context = content.getTranscludingContext();
        @SuppressWarnings("unchecked")
        final AoPageFragment aoInstance =
            ao.create(AoPageFragment.class, new DBParam(COLUMN_PAGE_ID,
                id.getPageId()), new DBParam(COLUMN_FRAGMENT_ID,
                id.getFragmentId()),
                new DBParam(COLUMN_HAS_ADDITIONAL_HEADING,
                    context.hasAdditionalHeading()), new DBParam(
                    COLUMN_HAS_NUMBER, context.hasNumber()), new DBParam(
                    COLUMN_HEADING_LEVEL, context.getHeadingLevel()),
                new DBParam(COLUMN_PROJECTDOC_ROLE,
                    context.getProjectdocRole()), new DBParam(
                    "CREATION_TIMESTAMP",
                    content.getCreationDate().getTime()), new DBParam(
                    "CONTENT", content.toString()));
        // save persists the values set on the created entity before the transaction returns.
        aoInstance.save();
        return aoInstance;
      }
    });
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fragment {} stored successfully!", ToStringUtils.toString(id));
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // GET ALL

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public Collection<PageFragment> fetchAll()
  {
    // The whole table is loaded in one transaction, so memory use grows with the number of cached
    // rows.
    final AoPageFragment[] aoFragments =
        ao.executeInTransaction(new TransactionCallback<AoPageFragment[]>()
        {
          @Override
          public AoPageFragment[] doInTransaction()
          {
            return ao.find(AoPageFragment.class);
          }
        });

    // 1024 is only the initial capacity; the list grows as needed.
    final Collection<PageFragment> list = new ArrayList<PageFragment>(1024);
    for (final AoPageFragment aoFragment : aoFragments)
    {
      // The id is rebuilt from the two stored key columns. The context travels inside the content
      // built next.
      final PageFragmentId id =
          new PageFragmentId(aoFragment.getPageId(), aoFragment.getFragmentId());
      final Content content = createContent(aoFragment);
      final PageFragment fragment = new PageFragment(id, content);

      list.add(fragment);
    }

    return list;
  }

  // ////////////////////////////////////////////////////////////////////////
  // CLEAR CACHE

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearCache()
  {
    ao.executeInTransaction(new TransactionCallback<Void>()
    {
      @Override
      public Void doInTransaction()
      {
        // With null criteria no WHERE condition is applied, so every row in the table is deleted,
        // and the returned count says how many.
        final int count = ao.deleteWithSQL(AoPageFragment.class, null);
        if (count > 0)
        {
          // The AO caches are flushed only when at least one row was deleted.
          ao.flushAll();
        }
        if (LOG.isDebugEnabled())
        {
          // The message is concatenated only when debug is enabled, because the guard wraps it.
          LOG.debug("Cleared cache with " + count + " entries.");
        }
        return null;
      }
    });
  }

  // ////////////////////////////////////////////////////////////////////////
}
