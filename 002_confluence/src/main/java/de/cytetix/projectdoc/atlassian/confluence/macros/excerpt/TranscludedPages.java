/*
 * Holds the pages chosen for transclusion plus an optional filtered view built by permission
 * checks. Until the first filter call, iteration and emptiness checks use the full list.
 * Afterwards, iteration and isFilteredEmpty use the filtered copy, while isEmpty still reports on
 * the full list.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of transcluded pages with filters.
 */
public final class TranscludedPages
    implements Iterable<Page>
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final List<Page> pages;

  /**
   * Null until filter runs; each further filter call narrows this list more, so filters combine.
   */
  private List<Page> filteredPages;

  // ****************************** Initialization ****************************

  public TranscludedPages()
  {
    this((Page) null);
  }

  public TranscludedPages(final Page page)
  {
    this(createList(page));
  }

  public TranscludedPages(final List<Page> pages)
  {
    // The given list is kept as is, not copied.
    this.pages = pages;
  }

  private static List<Page> createList(final Page page)
  {
    if (page == null)
    {
      // A null page gives an empty list, so the no-argument constructor yields an empty
      // collection.
      return new ArrayList<Page>(0);
    }

    final List<Page> pages = new ArrayList<Page>(1);
    pages.add(page);
    return pages;
  }

  // ********************************* Methods ********************************

  public boolean isEmpty()
  {
    return pages.isEmpty();
  }

  /**
   * Falls back to the full list while no filter has run.
   */
  public boolean isFilteredEmpty()
  {
    if (filteredPages == null)
    {
      return isEmpty();
    }

    return filteredPages.isEmpty();
  }

  public void filterViewPermission(final PermissionManager permissionManager,
      final ConfluenceUser confluenceUser)
  {
    filter(permissionManager, confluenceUser, Permission.VIEW);
  }

  public void filter(final PermissionManager permissionManager,
      final ConfluenceUser confluenceUser, final Permission permission)
  {
    List<Page> filteredPages = this.filteredPages;
    if (filteredPages == null)
    {
      // Filtering a copy leaves the original list untouched.
      filteredPages = new ArrayList<Page>(pages);
    }

    for (final Iterator<Page> i = filteredPages.iterator(); i.hasNext();)
    {
      final Page page = i.next();
      // For example, with three pages and a user allowed to view only one, two are removed and one
      // remains.
      if (!permissionManager.hasPermission(confluenceUser, permission, page))
      {
        i.remove();
      }
    }

    this.filteredPages = filteredPages;
  }

  @Override
  public Iterator<Page> iterator()
  {
    if (filteredPages == null)
    {
      return pages.iterator();
    }

    return filteredPages.iterator();
  }

}
