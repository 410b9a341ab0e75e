/*
 * Formats breadcrumb and page lists as multi-line debug text, with one numbered line per element
 * showing its display title and numbering starting at 1. A null breadcrumb prints as "null", while
 * the page list has no null check.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;

import java.util.List;

final class ToStringHelper
{
  String breadcrumbs(final List<Breadcrumb> breadcrumbs)
  {
    final StringBuilder buffer = new StringBuilder(1024);

    buffer.append("  Breadcrumbs:");
    int counter = 0;
    for (final Breadcrumb breadcrumb : breadcrumbs)
    {
      // The pre-increment numbers elements from 1, and appending a null String writes the text
      // "null".
      buffer.append("\n    ").append(++counter).append(": ")
          .append(breadcrumb == null ? null : breadcrumb.getDisplayTitle());
    }

    return buffer.toString();
  }

  String pages(final List<Page> pages)
  {
    final StringBuilder buffer = new StringBuilder(1024);

    buffer.append("  Page Ancestors:");
    int counter = 0;
    for (final Page page : pages)
    {
      buffer.append("\n    ").append(++counter).append(": ")
          .append(page.getDisplayTitle());
    }
    return buffer.toString();
  }

}
