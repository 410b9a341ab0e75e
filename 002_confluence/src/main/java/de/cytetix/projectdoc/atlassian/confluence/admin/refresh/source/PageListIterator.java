/*
 * Exposes a list of pages as a ConfluencePageIterator. Each iterator() call returns the list's own
 * iterator, so every pass starts at the first page.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Pages wrapped in a simple list.
 *
 */
public class PageListIterator implements ConfluencePageIterator
{
  private final List<Page> pages;

  public PageListIterator(final List<Page> pages)
  {
    this.pages = pages;
  }

  public static PageListIterator create(final Page... pages)
  {
    // Arrays.asList gives a fixed-size list backed by the argument array.
    return new PageListIterator(Arrays.asList(pages));
  }

  @Override
  public Iterator<Page> iterator()
  {
    return pages.iterator();
  }
}
