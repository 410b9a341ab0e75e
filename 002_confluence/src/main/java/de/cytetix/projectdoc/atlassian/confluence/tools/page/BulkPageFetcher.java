package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bulk processes pages by passing multiple identifiers at once.
 */
public class BulkPageFetcher
{
  // Fields

  /**
   * Provides access to spaces.
   */
  private final SpaceManager spaceManager;

  /**
   * Provides access to pages.
   */
  private final PageManager pageManager;

  // Constructor

  /**
   * Creates a new instance to perform bulk requests.
   *
   * @param spaceManager provides access to spaces of Confluence.
   * @param pageManager provides access to pages of Confluence.
   */
  public BulkPageFetcher(final SpaceManager spaceManager,
      final PageManager pageManager)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
  }

  // API

  /**
   * Iterates the provided references and tries to fetch the corresponding page.
   *
   * @param spaceManager provides access to spaces of Confluence.
   * @param pageManager provides access to pages of Confluence.
   * @param references the references to find pages for.
   * @return the pages for the provided references.
   */
  public static List<Page> fetchPagesForReferences(final SpaceManager spaceManager,
      final PageManager pageManager, final List<PageReference> references)
  {
    // A fetcher is built for each call and holds no state between calls.
    final BulkPageFetcher fetcher = new BulkPageFetcher(spaceManager, pageManager);
    return fetcher.fetchPagesForReferences(references);
  }

  /**
   * Iterates the provided references and tries to fetch the corresponding page.
   *
   * @param references the references to find pages for.
   * @return the pages for the provided references.
   */
  public List<Page> fetchPagesForReferences(final List<PageReference> references)
  {
    final int referencesCount = references.size();
    final List<Page> pages = new ArrayList<>(referencesCount);

    // References with an id are collected for one bulk call; all others are resolved one by one,
    // in the order given.
    final List<Long> pageIds = new ArrayList<>(referencesCount);

    int index = 0;
    for (final PageReference reference : references)
    {
      final Long pageId = reference.getPageId();
      if (pageId != null)
      {
        pageIds.add(pageId);
      }
      else
      {
        final Page page = reference.getPage(spaceManager, pageManager);
        if (null != page)
        {
          // Pads with nulls so that the page lands at the reference's own position, even when
          // earlier slots are still waiting for the bulk call.
          while (index >= pages.size())
          {
            pages.add(null);
          }
          pages.set(index, page);
        }
      }
      index++;
    }

    if (!pageIds.isEmpty())
    {
      final List<Page> fetchedPages = pageManager.getPages(pageIds);
      // If the bulk call returns one page per reference, every reference had an id and the bulk
      // list is used as is.
      if (fetchedPages.size() == referencesCount)
      {
        return fetchedPages;
      }

      // Bulk results are matched to their references by id, so a missing id leaves only its own
      // slot empty.
      final Map<Long, Page> pagesById = new HashMap<>();
      for (final Page page : fetchedPages)
      {
        pagesById.put(page.getId(), page);
      }
      index = 0;
      for (final PageReference reference : references)
      {
        final Long pageId = reference.getPageId();
        final Page page = pageId != null ? pagesById.get(pageId) : null;
        if (null != page)
        {
          while (index >= pages.size())
          {
            pages.add(null);
          }
          pages.set(index, page);
        }
        index++;
      }
    }

    // The list can be shorter than the references and can hold null where a bulk page never
    // arrived.
    return pages;
  }
}
