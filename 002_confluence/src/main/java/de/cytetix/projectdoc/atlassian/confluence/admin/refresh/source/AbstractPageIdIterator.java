/*
 * Supplies the shared next() logic for page iterators that look one page ahead. Subclasses
 * implement hasNext() so that it stores the upcoming page in nextPage, and next() hands that page
 * out, clears the slot and logs it. reinit() empties the slot, so the following hasNext() call has
 * to fetch a page afresh.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard base class for abstract implementations of iterators.
 * 
 */
public abstract class AbstractPageIdIterator implements PageIdIterator
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractPageIdIterator.class);

  /**
   * The next non-trivial result element.
   */
  protected Page nextPage;

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public void reinit()
  {
    this.nextPage = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Page next()
  {
    final Page page;
    if (nextPage == null)
    {
      // With nothing buffered, this relies on hasNext() to fill nextPage as a side effect; a false
      // result leaves page null and leads to the exception below.
      page = hasNext() ? nextPage : null;
    }
    else
    {
      page = nextPage;
    }

    if (page != null)
    {
      // Clearing the slot before returning makes the next call fetch again, so the same buffered
      // page is not returned twice.
      nextPage = null;

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Traversing documents in the projectdoc AO table."
            + " Currently processed and returned from the iterator is {}:{}.{}",
            page.getIdAsString(), page.getSpaceKey(), page.getDisplayTitle());
      }
      return page;
    }

    throw new NoSuchElementException();
  }
}
