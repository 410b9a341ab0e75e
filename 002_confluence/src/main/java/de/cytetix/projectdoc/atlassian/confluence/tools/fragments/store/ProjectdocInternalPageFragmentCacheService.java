package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragment;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragmentId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragments;

import java.util.Collection;

import javax.annotation.CheckForNull;

/**
 * Stores page fragments in the database to speed up transclusion.
 */
public interface ProjectdocInternalPageFragmentCacheService
{
  // ////////////////////////////////////////////////////////////////////////
  // CONSTANTS

  /**
   * The name of the column to store the page id.
   */
  static final String COLUMN_PAGE_ID = "PAGE_ID";

  /**
   * The name of the column that stores the id of the source fragment.
   */
  static final String COLUMN_FRAGMENT_ID = "FRAGMENT_ID";

  /**
   * The name of the column that stores the projectdoc role of the instruction
   * macro that triggered the transclusion.
   */
  static final String COLUMN_PROJECTDOC_ROLE = "PROJECTDOC_ROLE";

  /**
   * The name of the column that stores the heading level of the transclusion.
   */
  static final String COLUMN_HEADING_LEVEL = "HEADING_LEVEL";

  /**
   * The name of the column that stores the flag whether this is to be appended
   * to an additional heading.
   */
  static final String COLUMN_HAS_ADDITIONAL_HEADING = "ADD_HEADING";

  /**
   * The name of the column that stores the flag whether this is to be prepended
   * with number (outline numbers).
   */
  static final String COLUMN_HAS_NUMBER = "NUMBERED";

  /**
   * SQL fragment to identify entries by page id and fragment id.
   */
  static final String PAGE_ID_AND_FRAGMENT_ID =
      COLUMN_PAGE_ID + " = ? AND " + COLUMN_FRAGMENT_ID + " = ?";

  // ////////////////////////////////////////////////////////////////////////
  // COMMON

  /**
   * Returns the content of the stored fragment.
   * 
   * @param id
   *          the id of the fragment to fetch.
   * @param context
   *          the context under which the fragment has been transcluded.
   * 
   * @return the content of the stored fragment, or <code>null</code> if none
   *         is found.
   * 
   * @throws FragmentException
   *           in case of a critical failure of the fragment cache.
   */
  @CheckForNull
  Content fetchContent(PageFragmentId id, TranscludingContext context)
      throws FragmentException;

  // ////////////////////////////////////////////////////////////////////////
  // REMOVAL

  /**
   * Removes all fragments for a given page.
   * 
   * @param pageId
   *          the id of the page to remove all associated fragments for.
   */
  void removeAllFor(long pageId) throws FragmentException;

  /**
   * Removes all fragments for a given page, fragment id, and context.
   * 
   * @param pageId
   *          the id of the page to remove all associated fragments for.
   * @param fragmentId
   *          the id of the fragment to remove.
   * @param context
   *          the context under which the fragment has been transcluded.
   */
  void remove(Long pageId, String fragmentId, TranscludingContext context);

  // ////////////////////////////////////////////////////////////////////////
  // PUT

  /**
   * Replaces all embedded fragments for the provided fragment.
   * 
   * @param fragment
   *          the fragment together with the transcluded content.
   * 
   * @return the number of entries deleted for the provided fragment.
   * 
   * @throws FragmentException
   *           in case of a critical failure of the fragment cache.
   */
  int replace(PageFragment fragment) throws FragmentException;

  /**
   * Replaces all embedded fragments for the provided page.
   * 
   * @param fragments
   *          the collection of fragments to embed for a page.
   * 
   * @throws FragmentException
   *           in case of a critical failure of the fragment cache.
   */
  void replace(PageFragments fragments);

  // ////////////////////////////////////////////////////////////////////////
  // GET ALL

  /**
   * Utility method to fetch all cached fragments for evaluation of the cache.
   * 
   * @return all cached fragments.
   */
  Collection<PageFragment> fetchAll();

  // ////////////////////////////////////////////////////////////////////////
  // CLEAR CACHE

  /**
   * Removes all cached content.
   */
  void clearCache();

  // ////////////////////////////////////////////////////////////////////////

  /**
   * Sets the instance to access the database.
   * 
   * @param ao
   *          the AO instance.
   */
  void setAo(ActiveObjects ao);

  // ////////////////////////////////////////////////////////////////////////
}
