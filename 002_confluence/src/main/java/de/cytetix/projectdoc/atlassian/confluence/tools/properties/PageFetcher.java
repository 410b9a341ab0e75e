/*
 * Thin wrapper around Confluence's PageManager that looks pages up by id or by a name written as
 * 'SPACE:Title' or as a plain title.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import javax.annotation.CheckForNull;

public class PageFetcher
{
  private final PageManager pageManager;

  public PageFetcher(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  public PageManager getPageManager()
  {
    return pageManager;
  }

  /**
   * Splits at the first colon only if at least one character follows it. 'DOC:Home' gives space
   * DOC and title 'Home', while 'DOC:' is looked up as the title 'DOC:' in defaultSpaceKey.
   */
  public Page fetchPage(final String defaultSpaceKey,
      final String documentName)
  {
    final String spaceKey;
    final String pageKey;
    final int index = documentName.indexOf(':');
    if (index != -1 && index <= documentName.length() - 2)
    {
      spaceKey = documentName.substring(0, index);
      pageKey = documentName.substring(index + 1);
    }
    else
    {
      spaceKey = defaultSpaceKey;
      pageKey = documentName;
    }

    final Page page = pageManager.getPage(spaceKey, pageKey);
    return page;
  }

  /**
   * Applies the same colon rule as fetchPage but only returns the title part, with no lookup.
   */
  public String getPageTitle(final String pageName)
  {
    final String pageKey;
    final int index = pageName.indexOf(':');
    if (index != -1 && index <= pageName.length() - 2)
    {
      pageKey = pageName.substring(index + 1);
    }
    else
    {
      pageKey = pageName;
    }
    return pageKey;
  }

  @CheckForNull
  public Page fetchPage(final long pageId)
  {
    final Page page = pageManager.getPage(pageId);
    return page;
  }
}
