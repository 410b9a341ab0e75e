/*
 * Returns the pages of a pre iterable first, then those of a main iterable, skipping main pages
 * whose id was already returned in the first phase. iterator() first calls test(), which opens a
 * separate iterator on the main iterable and checks whether it has a page. If it has none, or
 * opening it throws IllegalStateException, an empty iterator is returned and the pre pages are not
 * visited either. Otherwise each Cursor keeps its own id set and one prefetched page.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An iterator that handles a set of pages prior to another set of pages and
 * keeps track of pages processed in the first phase to avoid duplicates in the
 * second phase.
 *
 */
public class PreprocessingConfluencePageIterator
    implements ConfluencePageIterator
{
  private static final Logger LOG = LoggerFactory
      .getLogger(PreprocessingConfluencePageIterator.class);

  // ********************************* Fields *********************************

  private final ConfluencePageIterator preIterator;
  private final ConfluencePageIterator mainIterator;

  /**
   * Shared by all cursors of this instance and never set back to true, so the phase-switch debug
   * message is logged at most once per instance, not once per cursor.
   */
  private boolean processingPreIterator = true;

  // ****************************** Initializer *******************************

  private PreprocessingConfluencePageIterator(
      final ConfluencePageIterator preIterator,
      final ConfluencePageIterator mainIterator)
  {
    this.preIterator = preIterator;
    this.mainIterator = mainIterator;
  }

  public static PreprocessingConfluencePageIterator create(
      final ConfluencePageIterator preIterator,
      final ConfluencePageIterator mainIterator)
  {
    return new PreprocessingConfluencePageIterator(preIterator, mainIterator);
  }

  // ****************************** Inner Classes *****************************

  private final class Cursor implements Iterator<Page>
  {
    // ********************************* Fields *********************************

    private final Iterator<Page> preprocessPagesIterator;
    private final Iterator<Page> mainPagesIterator;

    /**
     * Ids of pages handed out from the pre iterable. Insertion order keeps the debug log readable,
     * and set lookups keep the main-phase check cheap.
     */
    private final Set<Long> preprocessedPageIds = new LinkedHashSet<>();

    private Page nextPage;

    // ****************************** Initializer *****************************

    public Cursor()
    {
      preprocessPagesIterator = preIterator.iterator();
      mainPagesIterator = mainIterator.iterator();
    }

    // ****************************** Methods *****************************

    // ------------------------------- Iterator -------------------------------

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
        nextPage = null;
        return current;
      }

      throw new NoSuchElementException();
    }

    @Nullable
    private Page fetchNextPage()
    {
      if (preprocessPagesIterator.hasNext())
      {
        final Page page = preprocessPagesIterator.next();
        // Recorded before returning so the same page met later in the main iterable is skipped;
        // repeats within the pre iterable itself are not removed.
        preprocessedPageIds.add(page.getId());
        return page;
      }

      // Pre pages are drained first, so this is reached only once the pre iterable has no more
      // pages.
      if (processingPreIterator)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Preprocessing of pages completed. Starting main processing."
                  + " The following pages have been preprocessed: PPIDS={}",
              preprocessedPageIds);
        }

        processingPreIterator = false;
      }

      // Loops over skipped pages instead of returning, because returning null here would end the
      // iteration early.
      while (mainPagesIterator.hasNext())
      {
        final Page page = mainPagesIterator.next();
        if (!preprocessedPageIds.contains(page.getId()))
        {
          if (LOG.isTraceEnabled())
          {
            LOG.trace("Returning page PPID={} in main processing.",
                page.getId());
          }

          return page;
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Page PPID={} skipped in main processing"
              + " since it was already preprocessed.", page.getId());
        }
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Page processing completed.");
      }

      // Once both sources are exhausted, each later hasNext() call runs this method again and logs
      // completion again.
      return null;
    }
  }

  // ********************************* Methods ********************************

  @Override
  public Iterator<Page> iterator()
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Starting processing of pages ...");
    }

    if (test())
    {
      return new Cursor();
    }

    return ConfluencePageIterator.EMPTY.iterator();
  }

  @Override
  public boolean test()
  {
    try
    {
      // The iterator opened here is discarded; a Cursor opens its own, so the main source is
      // opened twice per iterator() call.
      return mainIterator.iterator().hasNext();
    }
    catch (final IllegalStateException e)
    {
      // An IllegalStateException counts as having no pages: its message and its cause's message
      // are logged, and iteration comes back empty instead of failing.
      if (LOG.isWarnEnabled())
      {
        final Throwable cause = e.getCause();
        LOG.warn(
            "Failed to read projectdoc documents from the projectdoc tables: {}\n"
                + "   Root cause: {}",
            e.getMessage(), cause != null ? cause.getMessage() : null);
      }

      return false;
    }
  }
}
