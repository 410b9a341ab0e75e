/*
 * Records the ids of pages entered while transcluding content into one rendering, so that a page
 * which would transclude one already on the path can be refused instead of looping. visit appends
 * ids in order and returns false on a repeat, with one allowance: the last page may be visited
 * again once in a row. The instance is kept in the conversion context under KEY, and
 * renderRecursiveTransclusionErrorPage reads it from there to build an HTML error box listing the
 * path and naming the offending page. The copy constructor copies both the id list and the repeat
 * counter.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

public class TransclusionPathTracker
{
  public static final String KEY = "de.cytetix.projectdoc.transclusion.tracker";

  private final List<Long>   traversedPageIds =
      new ArrayList<Long>(32);
  /**
   * Counts consecutive repeat visits of the page at the end of the list; it is reset to 0 whenever
   * a different page is visited.
   */
  private int                lastPageCounter;

  public TransclusionPathTracker()
  {
    super();
  }

  public TransclusionPathTracker(final TransclusionPathTracker tracker)
  {
    this.traversedPageIds.addAll(tracker.traversedPageIds);
    this.lastPageCounter = tracker.lastPageCounter;
  }

  /**
   * Visits the specified page.
   * 
   * @param pageId
   *          the id of the page, that is visited.
   * @return {@code true} if the page can be visited without introducing a
   *         recursion, {@code false} otherwise.
   */
  public boolean visit(final long pageId)
  {
    // A single immediate repetition of the last visited page is accepted.
    if (lastPageIsThisPage(pageId))
    {
      // Example: visiting 5 and then 5 again returns true twice, with the counter at 1 and nothing
      // added; a third 5 raises the counter to 2, falls through to contains and returns false.
      lastPageCounter++;
      if (lastPageCounter == 1)
      {
        // The current page is already in the list.
        return true;
      }
    }
    else
    {
      // A different page resets the counter, so a later immediate repeat of the new last page
      // again gets its one allowance.
      lastPageCounter = 0;
    }

    // contains compares boxed Longs with equals, so the autoboxed pageId matches by value.
    if (traversedPageIds.contains(pageId))
    {
      return false;
    }
    else
    {
      traversedPageIds.add(pageId);
      return true;
    }
  }

  /**
   * False on an empty list, so the very first visit resets the counter and is simply added.
   */
  private boolean lastPageIsThisPage(final long pageId)
  {
    return !traversedPageIds.isEmpty()
        && traversedPageIds.get(traversedPageIds.size() - 1).longValue() == pageId;
  }

  public static String renderRecursiveTransclusionErrorPage(
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final I18NBean i18n, final ConversionContext context,
      final long offendingPageId)
  {
    // The tracker may be absent from the context; null is then passed on and selects the message
    // without a path list.
    final TransclusionPathTracker tracker =
        (TransclusionPathTracker) context.getProperty(KEY);
    final String message =
        renderRecursiveTransclusionErrorPage(bootstrapManager, pageManager,
            i18n, tracker, offendingPageId);
    return message;
  }

  private static String renderRecursiveTransclusionErrorPage(
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final I18NBean i18n, final TransclusionPathTracker tracker,
      final long offendingPageId)
  {
    final StringBuilder buffer = new StringBuilder(1024);
    final String title =
        i18n.getText("projectdoc.macros.transclusion.recursionError.body.title");
    final String summary =
        i18n.getText("projectdoc.macros.transclusion.recursionError.body.summary");
    final String contents = i18n.getText(tracker != null
        ? "projectdoc.macros.transclusion.recursionError.body.contents"
        : "projectdoc.macros.transclusion.recursionError.body.contentsNoTracker");
    final String ref =
        i18n.getText("projectdoc.macros.transclusion.error.body.ref");
    buffer
        .append(
            "<div class=\"aui-message error projectdoc-box shadowed information-macro\" data-projectdoc-box-type=\"error\" data-projectdoc-no-property-value-but=\"recursion-detection\">\n")
        .append("  <div class=\"box-icon box-icon-error\"></div>\n")
        .append("  <div class=\"title\">").append(title).append("</div>\n")
        .append("  <div class=\"message-content\"><p><strong><i>")
        .append(summary).append("</i></strong></p>\n").append("<p>")
        .append(contents).append("</p>");

    if (tracker != null)
    {
      buffer.append("<ol>");
      // Each visited id becomes one list item: a link with the page title when the page manager
      // finds the page, otherwise just the id in parentheses.
      for (final Long pageIdEntry : tracker.traversedPageIds)
      {
        final long pageId = pageIdEntry.longValue();
        final Page page = pageManager.getPage(pageId);
        buffer.append("  <li>");
        if (page != null)
        {
          final String url =
              bootstrapManager.getWebAppContextPath() + page.getUrlPath();
          // The URL is encoded as an attribute value and the title as HTML text before insertion.
          buffer.append("<a href=\"")
              .append(EncodingUtils.encodeHtmlAttributeValue(url))
              .append("\">")
              .append(EncodingUtils.htmlEncode(page.getDisplayTitle()))
              .append("</a>")
              .append(" (").append(pageId).append(')');
        }
        else
        {
          buffer.append('(').append(pageId).append(')');
        }
        buffer.append("  </li>\n");
      }
      buffer.append("</ol>\n");
    }

    // The offending id is the message argument and appears after the path list.
    buffer.append("<p>").append(i18n
        .getText("projectdoc.macros.transclusion.recursionError.body.offendingPageId",
            new Object[] {Long.valueOf(offendingPageId)}))
        .append("</p>");

    // Unlike the property variant, the reference text uses a fixed key and is always appended.
    buffer.append("<p>").append(ref).append("</p>\n");

    buffer.append("  </div>\n").append("</div>\n");

    final String error = buffer.toString();
    return error;
  }

  // **************************** Inherited Methods ***************************

  @Override
  public String toString()
  {
    return traversedPageIds.toString();
  }

  // ******************************** Helpers *********************************

}
