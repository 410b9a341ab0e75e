/* Stand-in for Confluence's Page (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A page of a space, in a tree of pages: its parent, its children and its
 * position among its siblings.
 */
public class Page extends AbstractPage
{
  // ********************************* Fields *********************************

  private Page parent;

  private List<Page> children = new ArrayList<>();

  private Integer position;

  // ********************************* Methods ********************************

  @Override
  public String getType()
  {
    return "page";
  }

  /**
   * Returns a revision that changes with every save of the page.
   */
  public String getConfluenceRevision()
  {
    final long modified = getLastModificationDate() != null
        ? getLastModificationDate().getTime() : 0L;
    return getVersion() + "." + modified;
  }

  public Page getParent()
  {
    return parent;
  }

  public void setParentPage(final Page parent)
  {
    this.parent = parent;
  }

  public List<Page> getChildren()
  {
    return children;
  }

  /**
   * Adds the page as the last child and makes this page its parent.
   */
  public void addChild(final Page child)
  {
    if (!children.contains(child))
    {
      children.add(child);
    }
    child.setParentPage(this);
  }

  void removeChild(final Page child)
  {
    children.remove(child);
  }

  public boolean hasChildren()
  {
    return !children.isEmpty();
  }

  /**
   * Returns the children ordered by position, those without position last and
   * by title.
   */
  public List<Page> getSortedChildren()
  {
    final List<Page> sorted = new ArrayList<>(children);
    sorted.sort(Comparator
        .comparing(Page::getPosition,
            Comparator.nullsLast(Comparator.<Integer> naturalOrder()))
        .thenComparing(Page::getTitle,
            Comparator.nullsLast(Comparator.<String> naturalOrder())));
    return sorted;
  }

  /**
   * Returns the ancestors, the root page first and the parent last.
   */
  public List<Page> getAncestors()
  {
    final List<Page> ancestors = new ArrayList<>();
    for (Page page = parent; page != null; page = page.getParent())
    {
      ancestors.add(page);
    }
    Collections.reverse(ancestors);
    return ancestors;
  }

  /**
   * Returns all pages below this one, each page before its children.
   */
  public List<Page> getDescendants()
  {
    final List<Page> descendants = new ArrayList<>();
    for (final Page child : children)
    {
      descendants.add(child);
      descendants.addAll(child.getDescendants());
    }
    return descendants;
  }

  public Integer getPosition()
  {
    return position;
  }

  public void setPosition(final Integer position)
  {
    this.position = position;
  }

  /**
   * Returns a copy without children.
   */
  @Override
  public Page clone()
  {
    final Page copy = (Page) super.clone();
    copy.children = new ArrayList<>();
    return copy;
  }
}
