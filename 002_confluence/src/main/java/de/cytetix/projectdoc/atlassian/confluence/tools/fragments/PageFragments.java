/*
 * Groups, for one target page, the fragments that reference fragments within it. The list is kept
 * as a live, mutable collection, grows through add and is printed by toString as a multi-line
 * listing.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragments that reference fragments within a page.
 */
public class PageFragments implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The referenced page.
   */
  private final long pageId;

  /**
   * The fragments that reference fragments within the target page.
   */
  private final List<PageFragment> pageFragments;

  public PageFragments(final long pageId, final List<PageFragment> pageFragments)
  {
    this.pageId = pageId;
    // The list is stored without copying, so the caller's list is shared and must support add for
    // add to work.
    this.pageFragments = pageFragments;
  }

  public PageFragments(final long pageId, PageFragment... pageFragments)
  {
    // The varargs form creates its own ArrayList sized to the arguments, so add always works on
    // it.
    this(pageId, new ArrayList<PageFragment>(pageFragments.length));

    for (final PageFragment fragment : pageFragments)
    {
      this.pageFragments.add(fragment);
    }
  }

  public long getPageId()
  {
    return pageId;
  }

  public List<PageFragment> getReferencedPageFragments()
  {
    return pageFragments;
  }

  public void add(PageFragment fragment)
  {
    pageFragments.add(fragment);
  }

  @Override
  public String toString()
  {
    // Produces "Page: 12", then "  Referencing:", then one indented line per fragment.
    final StringBuilder buffer = new StringBuilder(2056);

    buffer.append("Page: ").append(pageId);
    buffer.append("\n  Referencing:");

    for (final PageFragment fragment : pageFragments)
    {
      buffer.append("\n    ").append(fragment);
    }

    return buffer.toString();
  }
}
