/*
 * Chains several page iterables into one sequence. Each iterator() call returns a new Cursor that
 * walks the given iterables in argument order. It draws from one until it runs out, then opens the
 * next. A Cursor keeps at most one prefetched page, so hasNext() and next() may be called in any
 * order without skipping pages.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * An iterator that chains child iterators.
 *
 */
public class CompoundConfluencePageIterator implements ConfluencePageIterator
{
  private final List<ConfluencePageIterator> iterators;

  private CompoundConfluencePageIterator(final ConfluencePageIterator[] iterators)
  {
    // Arrays.asList wraps the varargs array without copying it, so later changes to the caller's
    // array show up here.
    this.iterators = Arrays.asList(iterators);
  }

  public static CompoundConfluencePageIterator create(
      final ConfluencePageIterator... iterators)
  {
    return new CompoundConfluencePageIterator(iterators);
  }

  private final class Cursor implements Iterator<Page>
  {
    /**
     * Each Cursor has its own walk over the iterables, so separate iterator() calls do not disturb
     * each other.
     */
    private final Iterator<ConfluencePageIterator> iteratorsIterator =
        iterators.iterator();

    private Iterator<Page> currentIterator;

    private Page nextPage;

    @Override
    public boolean hasNext()
    {
      if (nextPage == null)
      {
        nextPage = fetchNextPage();
      }
      return nextPage != null;
    }

    @Override
    public Page next() throws NoSuchElementException
    {
      if (nextPage == null)
      {
        nextPage = fetchNextPage();
      }

      if (nextPage != null)
      {
        final Page current = nextPage;
        // Emptying the slot makes the following call fetch a new page rather than return this one
        // again.
        nextPage = null;
        return current;
      }

      throw new NoSuchElementException();
    }

    @Nullable
    private Page fetchNextPage()
    {
      if (currentIterator != null && currentIterator.hasNext())
      {
        return currentIterator.next();
      }

      if (iteratorsIterator.hasNext())
      {
        currentIterator = iteratorsIterator.next().iterator();
        // Recursing lets an iterable that yields nothing be passed over straight away; each such
        // iterable in a row adds one level of recursion.
        return fetchNextPage();
      }

      return null;
    }
  }

  @Override
  public Iterator<Page> iterator()
  {
    return new Cursor();
  }
}
