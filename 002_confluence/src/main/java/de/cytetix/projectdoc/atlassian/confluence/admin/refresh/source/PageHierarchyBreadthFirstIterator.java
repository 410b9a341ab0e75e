/*
 * Expands each root page into its subtree, breadth first. A Cursor takes roots from the given
 * iterable. When it returns a page, it queues that page's children that pass the filter. It takes
 * the next page from the queue first and goes back to the roots only when the queue is empty. For
 * root A with children B and C, where B has child D, the order is A, B, C, D, then the next root.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptAllPageFilter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Iterates over the trees of pages beginning at the pages the given
 * {@link ConfluencePageIterator} iterates over until the leaf pages are
 * reached.
 *
 */
public class PageHierarchyBreadthFirstIterator implements ConfluencePageIterator
{
  // ********************************* Fields *********************************

  private final ConfluencePageIterator rootPagesIterator;
  /**
   * Applied to child pages only; root pages are returned whether or not they would pass it.
   */
  private final PageFilter filter;

  // ****************************** Initializer *******************************

  public PageHierarchyBreadthFirstIterator(
      final ConfluencePageIterator rootPagesIterator, final PageFilter filter)
  {
    this.rootPagesIterator = rootPagesIterator;
    this.filter = filter;
  }

  // ****************************** Inner Classes *****************************

  private final class Cursor implements Iterator<Page>
  {
    // ********************************* Fields *********************************

    private final Iterator<Page> rootPages;
    private final Queue<Page> nextPages = new LinkedList<>();

    private Page nextPage;

    // ****************************** Initializer *****************************

    public Cursor()
    {
      rootPages = rootPagesIterator.iterator();

      // The first root is fetched eagerly here, so hasNext() is only a null check on nextPage.
      if (rootPages.hasNext())
      {
        nextPage = rootPages.next();
      }
    }

    // ****************************** Methods *****************************

    // ------------------------------- Iterator -------------------------------

    @Override
    public boolean hasNext()
    {
      return nextPage != null;
    }

    @Override
    public Page next() throws NoSuchElementException
    {
      if (hasNext())
      {
        final Page currentPage = nextPage;

        // Children are queued before the next page is chosen, so they follow any pages already in
        // the queue but come before the following root.
        queueChildren(currentPage);
        setNextPage();

        return currentPage;
      }

      throw new NoSuchElementException("No more pages available.");
    }

    // -------------------------------- private -------------------------------

    private void queueChildren(final Page page)
    {
      final List<Page> childPages = page.getChildren();

      for (final Page childPage : childPages)
      {
        if (filter.accept(childPage))
        {
          // A rejected child is dropped together with its whole subtree, because its own children
          // are never queued.
          nextPages.add(childPage);
        }
      }
    }

    private void setNextPage()
    {
      if (!nextPages.isEmpty())
      {
        nextPage = nextPages.remove();
      }
      else if (rootPages.hasNext())
      {
        nextPage = rootPages.next();
      }
      else
      {
        // Both the queue and the roots are exhausted, so hasNext() reports false from now on.
        nextPage = null;
      }
    }
  }

  // ********************************* Methods ********************************

  public static ConfluencePageIterator create(final Page rootPage)
  {
    // Single-root case: the subtree below rootPage, with every child accepted.
    return new PageHierarchyBreadthFirstIterator(
        PageListIterator.create(rootPage), AcceptAllPageFilter.INSTANCE);
  }

  @Override
  public Iterator<Page> iterator()
  {
    return new Cursor();
  }
}
