/* Stand-in for Confluence's LinkManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.links;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links between pages in their bodies: the {@code <ri:page>}
 * elements of the storage format.
 */
public class LinkManager
{
  // ******************************** Constants *******************************

  private static final Pattern PAGE_ELEMENT = Pattern.compile("<ri:page\\s([^>]*)>");

  private static final Pattern TITLE = Pattern.compile("ri:content-title=\"([^\"]*)\"");

  private static final Pattern SPACE_KEY = Pattern.compile("ri:space-key=\"([^\"]*)\"");

  // ********************************* Fields *********************************

  private final PageManager pageManager;

  private final SpaceManager spaceManager;

  // ****************************** Initializers ******************************

  public LinkManager(final PageManager pageManager, final SpaceManager spaceManager)
  {
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
  }

  // ********************************* Methods ********************************

  /**
   * Returns the links to the page from the current pages of all spaces; a link
   * without space key points into the space of its page.
   */
  public List<OutgoingLink> getIncomingLinksToContent(final AbstractPage target)
  {
    final List<OutgoingLink> links = new ArrayList<>();
    for (final Space space : spaceManager.getAllSpaces())
    {
      // Only current pages count as sources; Confluence also reports links from blog posts.
      for (final Page source : pageManager.getPages(space, true))
      {
        final Matcher element = PAGE_ELEMENT.matcher(source.getBodyAsString());
        while (element.find())
        {
          final String title = find(TITLE, element.group(1));
          final String spaceKey = find(SPACE_KEY, element.group(1));
          final String destinationSpaceKey =
              spaceKey != null ? spaceKey : source.getSpaceKey();
          if (Objects.equals(title, target.getTitle())
              && Objects.equals(destinationSpaceKey, target.getSpaceKey()))
          {
            links.add(new OutgoingLink(source, destinationSpaceKey, title));
          }
        }
      }
    }
    return links;
  }

  private static String find(final Pattern pattern, final String attributes)
  {
    final Matcher matcher = pattern.matcher(attributes);
    return matcher.find() ? StringEscapeUtils.unescapeXml(matcher.group(1)) : null;
  }
}
