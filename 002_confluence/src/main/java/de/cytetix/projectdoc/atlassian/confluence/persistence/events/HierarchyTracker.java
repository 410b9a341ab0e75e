/*
 * Records, per thread, the pages visited while a page hierarchy is copied or deleted or a space is
 * removed, and turns that record into stop sets and negated search clauses. One of the init
 * methods binds a fresh tracker to the current thread's ThreadLocal, track appends pages to it,
 * the static query methods read it, and cleanup unbinds it. When no tracker is bound, track and
 * the query methods log at debug level and fall back to an empty, false or null result instead of
 * failing. The occupied-by-hierarchy-event flag is kept apart from the tracker, in the request
 * cache obtained from RequestThreadLocal.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence.events;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of all pages that are traversed in a hierarchy.
 *
 */
public class HierarchyTracker implements Iterable<Page>
{
  // ********************************* Fields *********************************

  // ---> Constants <---------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(HierarchyTracker.class);

  /**
   * The key to access this tracker.
   */
  public static final String KEY = HierarchyTracker.class.getName();

  // ---> Members <-----------------------------------------------------------

  private final List<Page> traversedPages = new ArrayList<Page>();

  // ---> Static <-------------------------------------------------------------

  private static final ThreadLocal<HierarchyTracker> TRACKER =
      new ThreadLocal<HierarchyTracker>();

  // ******************************* Constructors *****************************

  /**
   * Creates a tracker for the given mode and the optional space to remove.
   */
  private HierarchyTracker(final boolean deleteMode,
      @Nullable final String spaceKey)
  {
    // The constructor is private, so instances come only from the three init methods, and each of
    // those replaces any tracker already bound to this thread along with its pages.
    this.deleteMode = deleteMode;
    this.spaceKey = spaceKey;
  }

  // ********************************* Methods ********************************

  public static void initCopy()
  {
    // Copy mode has no delete flag and no space key, so createExcludeSqlQueryString returns null
    // and isRemovalSpaceKey returns false for every key.
    TRACKER.set(new HierarchyTracker(false, null));
  }

  /**
   * Delete mode without a space key, so the exclusion clause is built from the IDs of the tracked
   * pages.
   */
  public static void initDelete()
  {
    TRACKER.set(new HierarchyTracker(true, null));
  }

  /**
   * Delete mode with a space key; a non-null key takes precedence over page IDs when the exclusion
   * clause is built.
   */
  public static void initSpaceRemove(final String spaceKey)
  {
    TRACKER.set(new HierarchyTracker(true, spaceKey));
  }

  /**
   * Pages are appended in call order and duplicates are kept, because the backing list is never
   * deduplicated.
   */
  public static void track(final Page page)
  {
    final HierarchyTracker tracker = TRACKER.get();
    if (tracker != null)
    {
      tracker.add(page);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Cannot find hierarchy tracker in thread-local. " +
                "No tracking possible for page '{}'({}).\n{}",
            new Object[] { page.getDisplayTitle(), page.getId(),
                LoggingUtils.getCytetixStackTrace() });
      }
    }
  }

  /**
   * Returns the live list held by the tracker rather than a copy, so pages tracked later show up
   * in it; with no tracker bound, an immutable empty list is returned.
   */
  @SuppressFBWarnings(value = "MS_EXPOSE_REP",
      justification = "Internally handled, not a public API.")
  public static List<Page> getPages()
  {
    final HierarchyTracker tracker = TRACKER.get();
    if (tracker != null)
    {
      return tracker.traversedPages;
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("Cannot find hierarchy tracker in thread-local.\n{}",
          LoggingUtils.getCytetixStackTrace());
    }
    return Collections.emptyList();
  }

  /**
   * A null key or a missing tracker gives false. In copy and delete modes the stored key is null,
   * so a match needs a tracker from initSpaceRemove with an equal key, and the comparison is
   * case-sensitive.
   */
  public static boolean isRemovalSpaceKey(final String spaceKey)
  {
    if (spaceKey != null)
    {
      final HierarchyTracker tracker = TRACKER.get();
      if (tracker != null)
      {
        return spaceKey.equals(tracker.getRemovalSpaceKey());
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot find hierarchy tracker in thread-local.\n{}",
            LoggingUtils.getCytetixStackTrace());
      }
    }
    return false;
  }

  /**
   * Each call builds a new mutable set of the tracked page IDs; duplicate pages collapse to one
   * ID, and with no tracker the set is empty.
   */
  public static Set<Long> createStopSet()
  {
    final Set<Long> stopSet = new HashSet<Long>();
    for (final Page page : getPages())
    {
      stopSet.add(Long.valueOf(page.getId()));
    }
    return stopSet;
  }

  /**
   * remove() drops the thread's entry instead of leaving the last tracker bound, so a reused
   * thread has no tracker until the next init call.
   */
  public static void cleanup()
  {
    TRACKER.remove();
  }

  /**
   * Returns a negated clause to append to a search query. With removal space key DOC it is  NOT
   * <normalized space key name>:"DOC"; in delete mode with pages 10 and 20 it is  NOT <normalized
   * page id name>:(10 OR 20). Copy mode, delete mode with no pages, and a missing tracker all
   * return null.
   */
  public static String createExcludeSqlQueryString(final String spaceKeyName,
      final String pageIdName)
  {
    final HierarchyTracker tracker = TRACKER.get();
    if (tracker != null)
    {
      final String spaceKey = tracker.getRemovalSpaceKey();
      if (spaceKey != null)
      {
        return " NOT " + Utils.normalizePropertyName(spaceKeyName)
            + ":\"" + spaceKey + '"';
      }
      else if (tracker.isDeleteMode() && tracker.hasPages())
      {
        final StringBuilder buffer = new StringBuilder(512);
        buffer
            .append(" NOT ").append(Utils.normalizePropertyName(pageIdName))
            .append(":(");

        for (final Page page : tracker)
        {
          buffer.append(page.getId()).append(" OR ");
        }
        // Strips the trailing " OR " (four characters) left by the loop; hasPages guarantees that
        // at least one ID was appended, so the prefix is never cut.
        buffer.setLength(buffer.length() - 4);

        buffer.append(')');

        return buffer.toString();
      }
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("Cannot find hierarchy tracker in thread-local.\n{}",
          LoggingUtils.getCytetixStackTrace());
    }
    return null;
  }

  private boolean hasPages()
  {
    return !traversedPages.isEmpty();
  }

  @Nullable
  public String getRemovalSpaceKey()
  {
    return spaceKey;
  }

  void add(final Page page)
  {
    traversedPages.add(page);
  }

  @Override
  public Iterator<Page> iterator()
  {
    return traversedPages.iterator();
  }

  public boolean isDeleteMode()
  {
    return deleteMode;
  }

  /**
   * Marks the current thread's request cache, not the tracker; without a cache nothing is marked
   * and a warning is logged.
   */
  public static void setOccupiedByHierarchyEvent()
  {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache != null)
    {
      cache.setOccupiedByHierarchyEvent(true);
    }
    else if (LOG.isWarnEnabled())
    {
      LOG.warn(
          "Cannot mark thread as occupied by hierarchy event since cache " +
              "is not initiated for this thread.");
    }
  }

  public static void unsetOccupiedByHierarchyEvent()
  {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache != null)
    {
      cache.setOccupiedByHierarchyEvent(false);
    }
    else if (LOG.isWarnEnabled())
    {
      LOG.warn("Cannot unmark thread as occupied by hierarchy event " +
          "since cache is not initiated for this thread.");
    }
  }

  /**
   * Without a request cache the answer is false, so an unmarked thread and a thread with no cache
   * look the same to callers.
   */
  public static boolean isOccupiedByHierarchyEvent()
  {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache != null)
    {
      return cache.isOccupiedByHierarchyEvent();
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("Cannot query thread as occupied by hierarchy event " +
          "since cache is not initiated for this thread.");
    }
    return false;
  }

  // ******************************* Members **********************************

  private final boolean deleteMode;
  /**
   * Set only by initSpaceRemove; it is null in copy and delete modes.
   */
  @Nullable
  private final String spaceKey;
}
