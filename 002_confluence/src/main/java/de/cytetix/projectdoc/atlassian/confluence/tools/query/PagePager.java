package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;

import de.cytetix.projectdoc.atlassian.confluence.query.SearchUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PagePager implements Iterable<Page>
{
  // ********************************* Constants ********************************

  private static final Logger LOG = LoggerFactory.getLogger(PagePager.class);

  // ********************************* Fields ***********************************

  private final PageManager pageManager;

  private final int pageSize;

  private int nextIndexInSearchResults;

  private final SearchResults searchResults;

  private final Iterator<SearchResult> iterator;

  private final List<Page> pageCache;

  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param pageManager
   *          the manager to fetch a chunk of pages.
   * @param searchResults
   *          the search results.
   */
  public PagePager(final PageManager pageManager,
      final SearchResults searchResults)
  {
    // Fetches pages in chunks of 128.
    this(pageManager, 128, searchResults);
  }

  /**
   * Default constructor.
   * 
   * @param pageManager
   *          the manager to fetch a chunk of pages.
   * @param pageSize
   *          the maximum number of pages to fetch at once.
   * @param searchResults
   *          the search results.
   */
  public PagePager(final PageManager pageManager, final int pageSize,
      final SearchResults searchResults)
  {
    this.pageManager = pageManager;
    this.pageSize = pageSize;
    this.searchResults = searchResults;
    this.iterator = searchResults.iterator();
    this.pageCache = new ArrayList<Page>(pageSize);
  }

  // ********************************* Methods **********************************

  // --- get&set -----------------------------------------------------------

  public int getSize()
  {
    return searchResults.size();
  }

  // --- business ----------------------------------------------------------

  @Override
  public Iterator<Page> iterator()
  {
    return new Iterator<Page>()
    {
      @Override
      public boolean hasNext()
      {
        // Chunks whose pages the page manager no longer returns are skipped, so a pending hit
        // always has a loaded page behind it.
        while (pageCache.isEmpty() && iterator.hasNext())
        {
          fetchPages();
        }
        return !pageCache.isEmpty();
      }

      @Override
      public Page next()
      {
        if (!hasNext())
        {
          throw new NoSuchElementException();
        }
        final Page page = pageCache.remove(0);
        return page;
      }

      private void fetchPages()
      {
        final List<Long> ids = calcIds();
        // The page manager may return fewer pages than ids; if it returns none, hasNext fetches
        // again.
        final List<Page> pages = pageManager.getPages(ids);
        pageCache.addAll(pages);
      }

      private List<Long> calcIds()
      {
        final List<Long> ids = new ArrayList<Long>();
        // Example: 300 results, size 128, next index 256: upper is min(384, 300) - 1 = 299, giving
        // 44 ids.
        final int upperLimitIndex =
            Math.min(nextIndexInSearchResults + pageSize,
                searchResults.size()) - 1;

        for (int i = nextIndexInSearchResults; i <= upperLimitIndex; i++)
        {
          // Assumes the iterator yields exactly size() results in step with the index.
          final SearchResult searchResult = iterator.next();
          final long id = SearchUtils.calcId(searchResult);
          ids.add(Long.valueOf(id));
        }
        nextIndexInSearchResults = upperLimitIndex + 1;

        return ids;
      }
    };
  }
}
