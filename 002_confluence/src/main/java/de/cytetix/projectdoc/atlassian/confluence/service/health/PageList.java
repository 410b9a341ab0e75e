package de.cytetix.projectdoc.atlassian.confluence.service.health;

import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of pages indexed by the addressed spaces.
 *
 */
public class PageList implements Iterable<Page>
{
  // --- members --------------------------------------------------------------

  /**
   * The spaces whose content is represented by the page list.
   */
  private final List<String> traversedSpaceKeys;

  /**
   * The list of pages.
   */
  private final List<Page> pages = new ArrayList<Page>();

  // --- constructors ---------------------------------------------------------

  /**
   * The default constructor.
   * 
   * @param traversedSpaceKeys
   *          the keys of the spaces that has been traversed to assemble the
   *          list.
   */
  public PageList(final List<String> traversedSpaceKeys)
  {
    // The list is stored as given and returned by the getter unchanged, so later changes to it by
    // the caller show through.
    this.traversedSpaceKeys = traversedSpaceKeys;
  }

  // --- interface ------------------------------------------------------------

  /**
   * Returns the list of space keys that have been traversed during the
   * collection of pages.
   * 
   * @return the list of traversed space keys.
   */
  public List<String> getTraversedSpaceKeys()
  {
    return traversedSpaceKeys;
  }

  /**
   * Add a page to the list.
   * 
   * @param page
   *          the page to add.
   */
  public void add(Page page)
  {
    // Pages are kept in insertion order and duplicates or null are not rejected.
    pages.add(page);
  }

  @Override
  public Iterator<Page> iterator()
  {
    return pages.iterator();
  }

  /**
   * Returns the number of pages in the list.
   * 
   * @return the size of the list.
   */
  public int size()
  {
    return pages.size();
  }

}
