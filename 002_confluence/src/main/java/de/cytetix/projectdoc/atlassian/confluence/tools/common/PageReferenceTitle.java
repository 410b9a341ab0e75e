/*
 * Points to a page by space key and title, parsed from the text forms a property value may hold.
 * The factories accept a quoted form "KEY".Title, Confluence ac:link storage markup, an unquoted
 * KEY.Title split at the first unescaped dot, or a bare title that falls back to the space of the
 * current content. Each instance keeps that context space and the raw input besides the parsed key
 * and title, so getPage can retry the whole input as a title in the context space when the split
 * lookup finds nothing. A blank title stands for the home page of the space.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A simple construct to point to a page in the Confluence repository.
 */
public class PageReferenceTitle implements PageReference
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final String defaultSpaceKey;

  /**
   * The raw string the reference was parsed from, used by getPage as a fallback title.
   */
  private final String originalInput;

  /**
   * May be blank or null; getSpaceKey then falls back to defaultSpaceKey.
   */
  private final String spaceKey;

  /**
   * Null or blank when the reference names only a space (e.g. an ac:link with just ri:space),
   * which makes getPage and getPageTitle use the space's home page.
   */
  private final String pageTitle;

  // ****************************** Initialization ****************************

  private PageReferenceTitle(final String defaultSpaceKey, final String originalInput,
      final String spaceKey, final String pageTitle)
  {
    this.defaultSpaceKey = defaultSpaceKey;
    this.originalInput = originalInput;
    this.spaceKey = spaceKey;
    this.pageTitle = pageTitle;
  }

  // ********************************* Methods ********************************

  /**
   * Factory method.
   */
  public static PageReferenceTitle create(final String spaceKey, final String title)
  {
    // Both key fields and both title fields get the same values, so the fallback lookup in getPage
    // repeats the first one.
    return new PageReferenceTitle(spaceKey, title, spaceKey, title);
  }

  /**
   * Factory method.
   */
  public static PageReferenceTitle create(final Page page)
  {
    return create(page.getSpaceKey(), page.getTitle());
  }

  public static PageReferenceTitle fromString(SpaceContentEntityObject self,
      final String pageReferenceString) throws NullPointerException
  {
    // The parse tries, in order: quoted key, ac:link markup, unescaped dot, whole string as title.
    final int length = pageReferenceString.length();

    final String defaultSpaceKey = self != null ? self.getSpaceKey() : null;

    // Quoted form: "\"ABC\".My Page" finds the quote-dot pair at 4, giving key "ABC" and title "My
    // Page". The check nextQuote < length - 2 demands at least one title character, so "\"ABC\"."
    // falls through to the later steps.
    if (length > 2 && pageReferenceString.charAt(0) == '\"')
    {
      final int nextQuote = pageReferenceString.indexOf("\".", 1);
      if (nextQuote > 0 && nextQuote < length - 2)
      {
        final String spaceKey = pageReferenceString.substring(1, nextQuote);
        final String pageTitle = pageReferenceString.substring(nextQuote + 2);
        return new PageReferenceTitle(defaultSpaceKey, pageReferenceString, spaceKey, pageTitle);
      }
    }

    final PageReferenceTitle reference =
        fromConfluenceLinkString(self, pageReferenceString);
    if (reference != null)
    {
      return reference;
    }

    // Dot split: "ABC.My Page" splits at index 3 into key "ABC" and title "My Page". A dot after a
    // backslash does not split, and backslashes are dropped from the key but kept in the title.
    // The condition i < length - 2 leaves at least two title characters, so "X.Y" is not split and
    // becomes a title.
    final StringBuilder buffer = new StringBuilder(length);
    char lastChar = ' ';
    for (int i = 0; i < length; i++)
    {
      final char ch = pageReferenceString.charAt(i);
      if (ch == '.' && lastChar != '\\' && i < length - 2)
      {
        final String spaceKey = buffer.toString();
        final String pageTitle = pageReferenceString.substring(i + 1);
        return new PageReferenceTitle(defaultSpaceKey, pageReferenceString, spaceKey, pageTitle);
      }
      if (ch != '\\')
      {
        buffer.append(ch);
      }
      lastChar = ch;
    }

    // No split: the whole input is the title in the context space, which is null when self is
    // null.
    return new PageReferenceTitle(defaultSpaceKey, pageReferenceString, defaultSpaceKey,
        pageReferenceString);
  }

  public static PageReferenceTitle fromConfluenceLinkString(
      final SpaceContentEntityObject self, final String pageReferenceString)
  {
    // Without an ac:link tag nothing is parsed, and parse failures give null. Since parseLink
    // always returns a reference, the first ac:link element decides the result.
    if (pageReferenceString.contains("<ac:link"))
    {
      try
      {
        final Element root = ConfluenceDocumentParserHelper.parseForHtmlBody(
            pageReferenceString);
        final Elements linkElements = root.select("ac|link");

        for (final Element linkElement : linkElements)
        {
          final PageReferenceTitle reference =
              parseLink(self, pageReferenceString, linkElement);
          if (reference != null)
          {
            return reference;
          }
        }
      }
      catch (final Exception e)
      {
        return null;
      }
    }

    return null;
  }

  public static PageReferenceTitle fromConfluenceLinkElement(
      final SpaceContentEntityObject self, final Element root)
  {
    final Elements linkElements = root.select("ac|link");

    for (final Element linkElement : linkElements)
    {
      final PageReferenceTitle reference =
          parseLink(self, root.html(), linkElement);
      if (reference != null)
      {
        return reference;
      }
    }

    return null;
  }

  /**
   * Unlike fromString, self must not be null, ac:link markup yields every link rather than the
   * first, and a dotted prefix is checked with isSpaceKey.
   */
  public static List<PageReferenceTitle> fromStringResults(
      final SpaceContentEntityObject self, final String pageReferenceString)
  {
    final List<PageReferenceTitle> references =
        new ArrayList<PageReferenceTitle>();
    final int length = pageReferenceString.length();

    final String defaultSpaceKey = self.getSpaceKey();

    if (length > 2 && pageReferenceString.charAt(0) == '\"')
    {
      final int nextQuote = pageReferenceString.indexOf("\".", 1);
      if (nextQuote > 0 && nextQuote < length - 2)
      {
        final String spaceKey = pageReferenceString.substring(1, nextQuote);
        final String pageTitle = pageReferenceString.substring(nextQuote + 2);
        references.add(new PageReferenceTitle(defaultSpaceKey, pageReferenceString, spaceKey, pageTitle));
        return references;
      }
    }

    if (pageReferenceString.contains("<ac:link"))
    {
      try
      {
        // Links parsed before a failure stay in the list.
        parseLinks(self, pageReferenceString, references);
      }
      catch (final Exception e)
      {
        // nothing to do.
      }
      return references;
    }
    
    // A projectdoc-name-list macro without ac:link markup yields no reference, so its markup is
    // not taken as a title.
    if (pageReferenceString.contains("<ac:structured-macro ac:name=\"projectdoc-name-list\""))
    {
        return references;
    }

    final StringBuilder buffer = new StringBuilder(length);
    char lastChar = ' ';
    for (int i = 0; i < length; i++)
    {
      final char ch = pageReferenceString.charAt(i);
      if (ch == '.' && lastChar != '\\' && i < length - 2)
      {
        final String spaceKey = buffer.toString();
        // If the prefix is not accepted as a space key the list stays empty; unlike fromString,
        // the string is then not taken as a plain title.
        if (isSpaceKey(spaceKey))
        {
          final String pageTitle = pageReferenceString.substring(i + 1);
          references.add(new PageReferenceTitle(defaultSpaceKey, pageReferenceString, spaceKey, pageTitle));
        }

        return references;
      }
      if (ch != '\\')
      {
        buffer.append(ch);
      }
      lastChar = ch;
    }

    // E.g. "My Page" gives one reference to "My Page" in the context space.
    references.add(new PageReferenceTitle(defaultSpaceKey, pageReferenceString, defaultSpaceKey,
        pageReferenceString));
    return references;
  }

  public static List<PageReferenceTitle> parseConfluenceLinks(
      final SpaceContentEntityObject self, final String pageReferenceString)
  {
    final List<PageReferenceTitle> references =
        new ArrayList<PageReferenceTitle>();
    if (pageReferenceString.contains("<ac:link"))
    {
      try
      {
        parseLinks(self, pageReferenceString, references);
      }
      catch (final Exception e)
      {
        // nothing to do.
      }
    }

    return references;
  }

  private static void parseLinks(final SpaceContentEntityObject self, 
      final String pageReferenceString,
      final List<PageReferenceTitle> references)
  {
    final Element root = ConfluenceDocumentParserHelper.parseForHtmlBody(
        pageReferenceString);
    final Elements linkElements = root.select("ac|link");

    for (final Element linkElement : linkElements)
    {
      final PageReferenceTitle reference =
          parseLink(self, pageReferenceString, linkElement);
      if (reference != null)
      {
        references.add(reference);
      }
    }
  }

  private static boolean isSpaceKey(final String spaceKey)
  {
    return Space.isValidSpaceKey(spaceKey);
  }

  /**
   * Three cases: an ri:page child gives its content title and its space key, or the context space
   * when blank; an ri:space child gives only a space key and a null title, meaning the space's
   * home page; with neither, the reference points to the current content's own title in its space.
   */
  private static PageReferenceTitle parseLink(final SpaceContentEntityObject self,
      final String pageReferenceString, final Element linkElement)
  {
    final Element pageElement = getLinkElement(linkElement);

    final String defaultSpaceKey = self.getSpaceKey();

    if (pageElement != null)
    {
      final String spaceKey = pageElement.attr("ri:space-key");
      final String pageTitle = pageElement.attr("ri:content-title");
      return new PageReferenceTitle(defaultSpaceKey, pageReferenceString, StringUtils.isNotBlank(spaceKey) ? spaceKey : defaultSpaceKey,
          pageTitle);
    }

    final Element spaceElement =
        JSoupUtils.getChildElementsByTag(linkElement, "ri:space").first();
    if (spaceElement != null)
    {
      final String spaceKey = spaceElement.attr("ri:space-key");
      return new PageReferenceTitle(defaultSpaceKey, pageReferenceString, StringUtils.isNotBlank(spaceKey) ? spaceKey : defaultSpaceKey,
          null);
    }

    return new PageReferenceTitle(defaultSpaceKey, pageReferenceString, defaultSpaceKey,
        self.getTitle());
  }

  @Nullable
  private static Element getLinkElement(final Element linkElement)
  {
    final Element link =
        JSoupUtils.getChildElementsByTag(linkElement, "ri:page").first();
    return link;
  }

  public String getSpaceKey()
  {
    if (StringUtils.isNotBlank(spaceKey))
    {
      return spaceKey;
    }
    return defaultSpaceKey;
  }

  @Override
  public String getSpaceKey(final PageManager pageManager)
  {
    return getSpaceKey();
  }

  @Nullable
  public String getPageTitle(final SpaceManager spaceManager)
  {
    if (StringUtils.isNotBlank(pageTitle))
    {
      return pageTitle;
    }

    // The home-page fallback uses the parsed spaceKey field directly, without the context-space
    // fallback of getSpaceKey().
    if (spaceManager != null)
    {
      final Space space = spaceManager.getSpace(spaceKey);
      if (space != null)
      {
        final Page home = space.getHomePage();
        if (home != null)
        {
          return home.getDisplayTitle();
        }
      }
    }

    return null;
  }

  @Override
  public String getPageTitle(final SpaceManager spaceManager,
      final PageManager pageManager)
  {
    return getPageTitle(spaceManager);
  }

  public String getPageTitle()
  {
    return pageTitle;
  }

  @Override
  @Nullable
  public Page getPage(final SpaceManager spaceManager,
      final PageManager pageManager)
  {
    // With a title only the PageManager is used; without one only the SpaceManager, to return the
    // space's home page.
    if (StringUtils.isNotBlank(pageTitle))
    {
      if (pageManager != null)
      {
        Page page = pageManager.getPage(getSpaceKey(), pageTitle);
        if(page == null) {
          // Retries the raw input as a title in the context space: "Release.Notes" parsed in space
          // ABC as key "Release" and title "Notes" finds nothing, so "Release.Notes" is looked up
          // in ABC.
          page = pageManager.getPage(defaultSpaceKey, originalInput);
        }
        return page;
      }
    }
    else if (spaceManager != null)
    {
      final Space space = spaceManager.getSpace(spaceKey);
      if (space != null)
      {
        final Page home = space.getHomePage();
        return home;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public Long getPageId()
  {
    // Title references carry no id; callers resolve them through getPage.
    return null;
  }

  public boolean matches(final PageReferenceTitle other)
  {
    // Compares the parsed fields only, so no context-space fallback applies; a null other throws
    // NullPointerException.
    return Objects.equals(spaceKey, other.spaceKey)
        && Objects.equals(pageTitle, other.pageTitle);
  }

  @Override
  public String toString()
  {
    // E.g. "ABC.My Page"; missing parts print as "null".
    return spaceKey + '.' + pageTitle;
  }
}
