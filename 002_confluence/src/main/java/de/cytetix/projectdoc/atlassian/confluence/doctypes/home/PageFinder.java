/*
 * Looks up a Confluence page by title across an ordered list of space keys taken from the
 * SpaceAdminConsole and returns the first match. The list is the delegate spaces, or the search
 * spaces when the caller passes "search-space". The title "/" stands for a space's homepage.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.home;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import java.util.List;

import javax.annotation.CheckForNull;

public class PageFinder
{
  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final SpaceAdminConsole console;

  public PageFinder(final SpaceManager spaceManager,
      PageManager pageManager, final SpaceAdminConsole console)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.console = console;
  }

  @CheckForNull
  public Page findPageInDelegateSpace(String pageTitle)
  {
    // The delegate space list is recalculated from the console on every call.
    final List<String> spaceClosure =
        console.calcDelegateSpaces().getSpaceKeys();
    return findPage(pageTitle, spaceClosure);
  }

  @CheckForNull
  public Page findPage(final String pageTitle, final String spaceClosureParam)
  {
    final List<String> spaceClosure = calcSpaceClosure(spaceClosureParam);
    return findPage(pageTitle, spaceClosure);
  }

  /**
   * Spaces are tried in list order, so an earlier space shadows a same-titled page in a later one.
   * An empty list or no match gives null.
   */
  private Page findPage(String pageTitle, final List<String> spaceClosure)
  {
    for (final String searchSpaceKey : spaceClosure)
    {
      final Page page = fetchPage(searchSpaceKey, pageTitle);
      if (page != null)
      {
        return page;
      }
    }

    return null;
  }

  @CheckForNull
  private Page fetchPage(final String spaceKey, final String pageTitle)
  {
    // "/" selects the space's homepage. If the space key is unknown, it falls through to an
    // ordinary lookup of a page literally titled "/".
    if ("/".equals(pageTitle))
    {
      Space space = spaceManager.getSpace(spaceKey);
      if (space != null)
      {
        return space.getHomePage();
      }
    }

    return pageManager.getPage(spaceKey, pageTitle);
  }

  private List<String> calcSpaceClosure(final String spaceClosureParam)
  {
    final List<String> spaceClosure;
    // Any other value, including null, selects the delegate spaces.
    if ("search-space".equals(spaceClosureParam))
    {
      spaceClosure = console.calcSearchSpaces().getSpaceKeys();
    }
    else
    {
      spaceClosure = console.calcDelegateSpaces().getSpaceKeys();
    }
    return spaceClosure;
  }
}
