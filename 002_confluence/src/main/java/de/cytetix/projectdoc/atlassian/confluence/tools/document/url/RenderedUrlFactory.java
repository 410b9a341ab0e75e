/*
 * Turns a page URL into a RenderedUrl that holds the space key, title, id and fragment of an
 * existing page, or gives null when no page matches. fromString first looks for a numeric pageId
 * query parameter and loads the page by that id. Without one, it takes the last two path segments
 * as space key and title and loads the page by those. Both lookups go through the PageManager
 * given to the constructor, and the URL string is stored in the result as given.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.url;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class RenderedUrlFactory {
  private final PageManager pageManager;

  public RenderedUrlFactory(PageManager pageManager) {
    this.pageManager = pageManager;
  }

  /**
   * Immutable lookup result. The anchor is null when the URL has no fragment.
   */
  public static final class RenderedUrl {
    private final String url;
    private final String spaceKey;
    private final String pageTitle;
    private final long pageId;
    @Nullable
    private final String anchor;

    private RenderedUrl(String url, String spaceKey, String pageTitle, long pageId,
        @Nullable String anchor) {
      this.url = url;
      this.spaceKey = spaceKey;
      this.pageTitle = pageTitle;
      this.pageId = pageId;
      this.anchor = anchor;
    }

    public String getUrl() {
      return url;
    }

    public String getSpaceKey() {
      return spaceKey;
    }

    public String getPageTitle() {
      return pageTitle;
    }

    public long getPageId() {
      return pageId;
    }

    @Nullable
    public String getAnchor() {
      return anchor;
    }
  }

  /**
   * Returns null when no page is found, or when neither a page id nor two path segments can be
   * read. URI.create throws IllegalArgumentException for a string that is not a valid URI. For
   * "/viewpage.action?pageId=42#top", page 42 is loaded, its space key and display title are
   * copied, and the anchor is "top".
   */
  @Nullable
  public RenderedUrl fromString(String url) {
    final URI uri = URI.create(url);
    final String anchor = uri.getFragment(); // filter "xyz" from url#xyz.

    final Long parsedPageId = calcPageId(uri.getQuery());

    // A page id in the query takes priority over the path; the path is read only when no usable id
    // is present.
    if (parsedPageId == null) {
      final String[] spaceKeyAndPageTitle = calcSpaceKeyAndPageTitle(uri.getPath());
      if (spaceKeyAndPageTitle != null) {
        final String spaceKey = spaceKeyAndPageTitle[0];
        final String pageTitle = spaceKeyAndPageTitle[1];

        final Page page = pageManager.getPage(spaceKey, pageTitle);
        if (page != null) {
          final long pageId = page.getId();

          return new RenderedUrl(url, spaceKey, pageTitle, pageId, anchor);
        }
      }
    } else {
      final Page page = pageManager.getPage(parsedPageId.longValue());
      if (page != null) {
        final String spaceKey = page.getSpaceKey();
        final String pageTitle = page.getDisplayTitle();

        return new RenderedUrl(url, spaceKey, pageTitle, parsedPageId, anchor);
      }
    }

    return null;
  }

  /**
   * "/display/SPACE/My+Title" splits into "", "display", "SPACE" and "My+Title", and the last two
   * decode to "SPACE" and "My Title". A path with fewer than two elements yields null.
   */
  private static String[] calcSpaceKeyAndPageTitle(String path) {
    final String[] elements = path.split("/");

    if (elements.length > 1) {
      try {
        final String spaceKey = URLDecoder.decode(elements[elements.length - 2], "UTF-8");
        final String pageTitle = URLDecoder.decode(elements[elements.length - 1], "UTF-8");
        return new String[] {spaceKey, pageTitle};
      } catch (UnsupportedEncodingException e) {
        // fall-through
      }
    }

    return null;
  }

  /**
   * Returns the first pageId parameter whose value parses as a long, so "a=1&pageId=x&pageId=7"
   * gives 7. A blank query, an empty value as in "pageId=", or no match gives null.
   */
  private static Long calcPageId(String query) {
    if (StringUtils.isNotBlank(query)) {
      for (final String param : query.split("&")) {
        final int index = param.indexOf('=');
        if (index > -1) {
          final String name = param.substring(0, index);
          if (index < param.length() - 1 && "pageId".equals(name)) {
            try {
              return Long.parseLong(param.substring(index + 1));
            } catch (NumberFormatException e) {
              // continue with the next parameter
            }
          }
        }
      }
    }
    return null;
  }
}
