/*
 * Walks the top-level pages of a series of spaces lazily, one space at a time. create falls back
 * to every current space key when none are given. Each Cursor keeps one accepted page buffered
 * ahead: its constructor primes the buffer, next() returns the buffered page and then advances,
 * and hasNext only checks the buffer. A space is skipped when its lookup returns null, when it is
 * not indexable, archived or rejected by the space filter, or when it has no top-level pages. A
 * page is skipped when the page filter rejects it.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceStatus;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collector that iterates over all root pages for a list of spaces.
 */
public class SpaceRootPagesIterator implements ConfluencePageIterator
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(SpaceRootPagesIterator.class);

  private final TxManagedService txManager;

  private final Collection<String> spaceKeys;

  private final SpaceFilter spaceFilter;

  private final PageFilter pageFilter;

  // ***************************** Initialization *****************************

  private SpaceRootPagesIterator(
      final TxManagedService txManager,
      final Collection<String> spaceKeys,
      final SpaceFilter spaceFilter,
      final PageFilter pageFilter)
  {
    this.txManager = txManager;
    this.spaceKeys = spaceKeys;
    this.spaceFilter = spaceFilter;
    this.pageFilter = pageFilter;
  }

  public static SpaceRootPagesIterator create(
      final TxManagedService txManager, final Collection<String> spaceKeys,
      final SpaceFilter spaceFilter, final PageFilter pageFilter)
  {
    // A null or empty key collection means all current spaces, not no spaces.
    if (spaceKeys == null || spaceKeys.isEmpty())
    {
      return new SpaceRootPagesIterator(txManager,
          txManager.getAllSpaceKeys(SpaceStatus.CURRENT), spaceFilter,
          pageFilter);
    }
    else
    {
      return new SpaceRootPagesIterator(txManager, spaceKeys, spaceFilter,
          pageFilter);
    }
  }

  // ********************************* Logic **********************************

  private final class Cursor implements Iterator<Page>
  {
    private final Iterator<String> spaceKeys;

    private Iterator<Page> pages;

    private Page nextPage;

    public Cursor(final Iterator<String> spaceKeys)
    {
      this.spaceKeys = spaceKeys;

      // we iterate, because we may jump over many empty spaces
      while (nextPage == null)
      {
        // Each pass gets the next space that has at least one top-level page. If setNextPage
        // accepts none of that space's pages, the loop moves on to the following space.
        pages = findNextPageCollection();

        if (pages == null)
        {
          // With no spaces left, nextPage stays null, so hasNext is false from the start.
          break;
        }

        setNextPage();
      }
    }

    private void findNextPage()
    {
      // pages is null only after every space is used up, and by then nextPage is already null.
      if (pages == null)
      {
        return;
      }

      do
      {
        // Once the current space's pages are used up, the search moves to the next space that has
        // pages.
        while (!pages.hasNext())
        {
          pages = findNextPageCollection();
          if (pages == null)
          {
            nextPage = null;
            return;
          }
        }

        // setNextPage can use up the rest of the pages without accepting one and leave nextPage
        // null, which makes the outer loop try again.
        setNextPage();
      }
      while (nextPage == null);
    }

    private void setNextPage()
    {
      // Rejected pages are consumed as the scan goes, so the scan picks up after the last accepted
      // page.
      while (pages.hasNext())
      {
        final Page candidate = pages.next();
        if (pageFilter.accept(candidate))
        {
          nextPage = candidate;
          return;
        }
      }

      // A null result tells the caller to move on to the next space.
      nextPage = null;
    }

    @Nullable
    private Iterator<Page> findNextPageCollection()
    {
      Iterator<Page> pagesCandidate;

      do
      {
        final Space space = findNextSpace();

        if (space == null)
        {
          return null;
        }

        // Repeating on empty iterators means a returned iterator always has at least one page.
        pagesCandidate = txManager.getTopLevelPages(space).iterator();
      }
      while (!pagesCandidate.hasNext());

      return pagesCandidate;
    }

    @Nullable
    private Space findNextSpace()
    {
      while (spaceKeys.hasNext())
      {
        final String spaceKey = spaceKeys.next();
        final Space space = txManager.getSpace(spaceKey);

        // The space filter is consulted only for spaces that exist, are indexable and are not
        // archived.
        if (space != null && space.isIndexable() && !space.isArchived()
            && spaceFilter.accept(space))
        {
          return space;
        }
      }

      return null;
    }

    @Override
    public boolean hasNext()
    {
      // No lookup happens here, because the constructor and next() already find the page ahead of
      // time.
      return nextPage != null;
    }

    @Override
    public Page next() throws NoSuchElementException
    {
      if (hasNext())
      {
        final Page currentPage = nextPage;
        // The cursor advances before it returns, so the buffer already holds the following page
        // when the caller gets this one.
        findNextPage();
        return currentPage;
      }
      else
      {
        throw new NoSuchElementException("No more pages available.");
      }
    }
  }

  public Collection<String> getSpaceKeys()
  {
    // Returns the collection that is stored here, which is either the caller's collection or the
    // result of the all-current-spaces lookup.
    return spaceKeys;
  }

  @Override
  public Iterator<Page> iterator()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start iterating over the following spaces: {}", spaceKeys);
    }
    // Creating the Cursor already fetches spaces and pages until it finds the first accepted page.
    return new Cursor(spaceKeys.iterator());
  }
}
