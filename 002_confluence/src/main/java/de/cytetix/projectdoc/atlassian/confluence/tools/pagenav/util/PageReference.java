/*
 * Extracts page links from Confluence storage markup held in a jsoup element: each ac:link that
 * contains a ri:page element yields a reference made of its space key and page title. fromString
 * keeps only the first such link, while collectFromString gathers all of them in document order.
 * Both catch any exception and return what they have instead of failing.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageReference
{
  // --- Members -------------------
  private final String spaceKey;

  private final String pageTitle;

  // --- Construction --------------
  private PageReference(final String spaceKey, final String pageTitle)
  {
    this.spaceKey = spaceKey;
    this.pageTitle = pageTitle;
  }

  // --- Business ------------------
  public static PageReference fromString(final Element element)
  {
    try
    {
      final Elements linkElements = element.getElementsByTag("ac:link");
      for (final Element linkElement : linkElements)
      {
        final Elements pageElements = linkElement.getElementsByTag("ri:page");
        // Links with no ri:page descendant are skipped, and only the first ri:page inside a link
        // is used.
        if (!pageElements.isEmpty())
        {
          final Element pageElement = pageElements.first();
          // jsoup gives an empty string for a missing attribute, so a link without ri:space-key
          // yields a blank key, which getSpaceKey(String) and toString treat as absent.
          final String spaceKey = pageElement.attr("ri:space-key");
          final String pageTitle = pageElement.attr("ri:content-title");
          final PageReference pageReference = new PageReference(spaceKey, pageTitle);
          return pageReference;
        }
      }
    }
    catch (final Exception e)
    {
      // nothing is ok
    }
    // Reached when no link names a page or when searching throws, so callers must handle null.
    return null;
  }

  public static List<PageReference> collectFromString(final Element element)
  {
    final List<PageReference> references = new ArrayList<PageReference>();
    try
    {
      final Elements linkElements = element.getElementsByTag("ac:link");
      for (final Element linkElement : linkElements)
      {
        final Elements pageElements = linkElement.getElementsByTag("ri:page");
        if (!pageElements.isEmpty())
        {
          final Element pageElement = pageElements.first();
          final String spaceKey = pageElement.attr("ri:space-key");
          final String pageTitle = pageElement.attr("ri:content-title");
          final PageReference pageReference = new PageReference(spaceKey, pageTitle);
          references.add(pageReference);
        }
      }
    }
    catch (final Exception e)
    {
      // nothing is ok
    }
    // The list is never null: it is empty when nothing matches, and after an exception it holds
    // the references found before it.
    return references;
  }

  // --- Get/Set -------------------
  public String getSpaceKey()
  {
    return spaceKey;
  }

  public String getSpaceKey(final String defaultSpaceKey)
  {
    // Example: a blank key with default "DOC" gives "DOC", while a key "HR" is kept.
    return StringUtils.isBlank(spaceKey) ? defaultSpaceKey : spaceKey;
  }

  public String getPageTitle()
  {
    return pageTitle;
  }

  @Override
  public String toString()
  {
    // Example: key "DOC" and title "Home" give "DOC.Home", and a blank key gives just "Home".
    return (StringUtils.isNotBlank(spaceKey) ? spaceKey + '.' : "") + pageTitle;
  }
}
