/*
 * Resolves Confluence pages from a comma-separated list of numeric page ids and a comma-separated
 * list of page references, using the page manager for ids and a page helper for references. Pages
 * found by id come first in the returned list, followed by those found by reference in reference
 * order. References that resolve to nothing are dropped. The single-page lookup prefers the id and
 * falls back to the reference. Ids that are not numbers are declared to surface as
 * NumberFormatException.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaces;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class FetchPagesFromIdsAndReferences
{
  private final PageManager pageManager;

  private FetchPagesFromIdsAndReferences(PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  public static FetchPagesFromIdsAndReferences create(PageManager pageManager)
  {
    return new FetchPagesFromIdsAndReferences(pageManager);
  }

  /**
   * Blank ids or blank refs are skipped, so two blank arguments give an empty list; each reference
   * is looked up in the given space only.
   */
  public List<Page> fetchPages(String documentIds, String documentRefs,
      String spaceKey) throws NumberFormatException
  {
    final List<Page> pages = new ArrayList<Page>();
    addByDocumentIds(documentIds, pages);
    if (StringUtils.isNotBlank(documentRefs))
    {
      final PageHelper helper = new PageHelper(pageManager);
      for (final String ref : Utils.splitByComma(documentRefs))
      {
        final Page page = helper.fetchPage(spaceKey, ref);
        if (page != null)
        {
          pages.add(page);
        }
      }
    }
    return pages;
  }

  /**
   * Appends to the caller's list rather than returning a new one, so that id matches precede
   * reference matches.
   */
  private void addByDocumentIds(String documentIds, final List<Page> pages)
  {
    if (StringUtils.isNotBlank(documentIds))
    {
      final List<Long> documentIdList = Utils.splitByCommaToLongList(documentIds);
      final List<Page> pagesFromIds = pageManager.getPages(documentIdList);
      pages.addAll(pagesFromIds);
    }
  }

  /**
   * An id that matches no page still lets the reference be tried; null is returned when neither
   * finds a page.
   */
  @Nullable
  public Page fetchPage(Long pageId, @Nullable String pageRef,
      String spaceKey) throws NumberFormatException
  {
    if (pageId != null)
    {
      final Page page = pageManager.getPage(pageId.longValue());
      if (page != null)
      {
        return page;
      }
    }
    if (StringUtils.isNotBlank(pageRef))
    {
      final PageHelper helper = new PageHelper(pageManager);
      Page page = helper.fetchPage(spaceKey, pageRef);
      if (page != null)
      {
        return page;
      }
    }
    return null;
  }

  /**
   * Each comma-separated reference is passed as is to the title lookup, together with the keys of
   * the search spaces computed by the space admin console, instead of a single given space;
   * unresolved references are dropped.
   */
  public List<Page> fetchPagesForDynamicReferences(
      SpaceAdminConsole spaceAdminConsole, String documentIds,
      String documentRefs)
  {
    final List<Page> pages = new ArrayList<Page>();
    addByDocumentIds(documentIds, pages);

    final PageHelper helper = new PageHelper(pageManager);

    final ProjectdocSpaces searchSpaces = spaceAdminConsole.calcSearchSpaces();
    final List<String> spaceKeys = searchSpaces.getSpaceKeys();

    for (final String spaceKeyWithPossibleTitle : Utils.splitByComma(documentRefs))
    {
      final Page page = helper.fetchPageByTitle(spaceKeys,
          spaceKeyWithPossibleTitle);
      if (page != null)
      {
        pages.add(page);
      }
    }

    return pages;
  }
}
