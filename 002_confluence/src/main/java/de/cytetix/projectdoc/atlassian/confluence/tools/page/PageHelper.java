/*
 * Resolves Confluence content from a page reference string. The reference is either a title alone
 * or a space key and title separated by a colon. A blank reference means the entity being rendered
 * in the conversion context. Lookups go through the page manager, and an unresolved page yields
 * null. A static check compares a page's parent with a given page.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaces;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper class to work with Confluence pages.
 */
public class PageHelper
{
  // ********************************* Fields *********************************

  /**
   * The page manager to fetch pages from Confluence.
   */
  private final PageManager pageManager;

  // ****************************** Constructors ******************************
  public PageHelper(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  public ContentEntityObject fetchContentEntityObject(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey)
  {
    // A blank reference selects the entity of the current conversion context instead of a lookup
    // by title.
    if (StringUtils.isBlank(pageTitleWithOptionalSpaceKey))
    {
      final ContentEntityObject contentEntity = conversionContext.getEntity();
      if (contentEntity instanceof BlogPost)
      {
        // Blog posts are fetched again from the page manager by id; other entities are returned as
        // the context holds them.
        final BlogPost blogPost =
            pageManager.getBlogPost(contentEntity.getId());
        return blogPost;
      }
      return contentEntity;
    }

    // The context's space is used whenever the reference carries no space key of its own.
    final String defaultSpaceKey = conversionContext.getSpaceKey();
    return fetchPage(defaultSpaceKey, pageTitleWithOptionalSpaceKey);
  }

  public Page fetchPage(final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey)
  {
    String spaceKey;
    String pageTitle;
    final int index = pageTitleWithOptionalSpaceKey.indexOf(':');
    // The string is split at the first colon only if at least one character follows it. "DOC:Home"
    // has the colon at 3, and 3 > 8 - 2 is false, so space is "DOC" and title is "Home". "Notes:"
    // has the colon at 5, and 5 > 4, so the whole string is the title. "A:B:C" gives space "A" and
    // title "B:C".
    if (index == -1
        || index > pageTitleWithOptionalSpaceKey.length() - 1 - 1)
    {
      spaceKey = defaultSpaceKey;
      pageTitle = pageTitleWithOptionalSpaceKey;
    }
    else
    {
      spaceKey = pageTitleWithOptionalSpaceKey.substring(0, index);
      pageTitle = pageTitleWithOptionalSpaceKey.substring(index + 1);
    }

    final Page page = pageManager.getPage(spaceKey, pageTitle);
    if (page == null)
    {
      return null;
    }

    return page;
  }

  public Page fetchPageByTitle(final SpaceAdminConsole console,
      final String pageTitleWithOptionalSpaceKeyToBeIgnored)
  {
    // The spaces to search come from the space console's search-space calculation.
    final ProjectdocSpaces spaces = console.calcSearchSpaces();
    return fetchPageByTitle(spaces.getSpaceKeys(),
        pageTitleWithOptionalSpaceKeyToBeIgnored);
  }

  public Page fetchPageByTitle(final List<String> searchSpaceKeys,
      final String pageTitleWithOptionalSpaceKeyToBeIgnored)
  {
    String pageTitle;
    // Any space prefix is parsed with the same colon rule as fetchPage but then dropped; only the
    // title is searched.
    final int index = pageTitleWithOptionalSpaceKeyToBeIgnored.indexOf(':');
    if (index == -1
        || index > pageTitleWithOptionalSpaceKeyToBeIgnored.length() - 1 - 1)
    {
      pageTitle = pageTitleWithOptionalSpaceKeyToBeIgnored;
    }
    else
    {
      pageTitle = pageTitleWithOptionalSpaceKeyToBeIgnored.substring(index + 1);
    }

    Page page;
    // Spaces are tried in list order, and the first space holding a page with that title wins. An
    // empty list yields null.
    for (final String spaceKey : searchSpaceKeys)
    {
      page = pageManager.getPage(spaceKey, pageTitle);
      if (page != null)
      {
        return page;
      }
    }

    return null;
  }

  /**
   * Compares ids rather than object identity, so two different objects for the same page still
   * match. The result is false when the page has no parent.
   */
  public static boolean isParentOf(final Page page, final Page parentPage)
  {
    final Page realParentPage = page.getParent();
    if (realParentPage != null)
    {
      return realParentPage.getId() == parentPage.getId();
    }
    return false;
  }
}
