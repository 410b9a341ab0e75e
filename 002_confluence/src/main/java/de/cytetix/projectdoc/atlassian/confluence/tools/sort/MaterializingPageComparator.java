/*
 * Orders documents by a precomputed index. When the comparator is built, each page of a subtree is
 * visited once, depth first or level by level, and its id is mapped to the order in which it was
 * added. Comparing then only looks up two indices, so the tree is read at construction and not
 * while sorting.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sort;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public final class MaterializingPageComparator implements
    PageHierarchyComparator, Serializable
{
  /**
   * Key for the comparator id in an instance specification.
   * 
   * @see ComparatorRegistry
   */
  public static final String ID = "mat";

  /**
   * Page id to its zero-based insertion order; each id may appear only once.
   */
  private final Map<Long, Integer> positions = new HashMap<>();

  public MaterializingPageComparator()
  {
    // nothing to do.
  }

  /**
   * Adds the documents' pages in argument order, skipping documents without a page.
   */
  public MaterializingPageComparator(PropertiesDocument... documents)
  {
    for (final PropertiesDocument document : documents)
    {
      final Page page = document.getPage();
      if (page != null)
      {
        add(page);
      }
    }
  }

  public MaterializingPageComparator(Collection<PropertiesDocument> documents)
  {
    for (final PropertiesDocument document : documents)
    {
      final Page page = document.getPage();
      if (page != null)
      {
        add(page);
      }
    }
  }

  /**
   * Example: root R with children A and B, where A has child C, yields R=0, A=1, C=2, B=3.
   */
  public static Comparator<? super PropertiesDocument> depthFirst(
      final Page page)
  {
    final MaterializingPageComparator comparator =
        new MaterializingPageComparator();
    depthFirst(comparator, page);
    return comparator;
  }

  private static void depthFirst(final MaterializingPageComparator comparator,
      final Page page)
  {
    comparator.add(page);
    for (final Page child : page.getSortedChildren())
    {
      depthFirst(comparator, child);
    }
  }

  /**
   * Levels are added one after another starting from the root. Each level is complete before the
   * next one begins.
   */
  public static Comparator<? super PropertiesDocument> breadthFirst(
      final Page page)
  {
    // For the same tree as in depthFirst this yields R=0, A=1, B=2, C=3.
    final MaterializingPageComparator comparator =
        new MaterializingPageComparator();
    comparator.add(page);

    breadthFirst(comparator, page.getSortedChildren());
    return comparator;
  }

  private static void breadthFirst(
      final MaterializingPageComparator comparator, final List<Page> children)
  {
    comparator.add(children);
    // The children of all pages on this level, in the order of their parents, form the next level;
    // recursion stops at the first empty level.
    final List<Page> nextLevel = new ArrayList<>();
    for (final Page child : children)
    {
      nextLevel.addAll(child.getSortedChildren());
    }
    if (!nextLevel.isEmpty())
    {
      breadthFirst(comparator, nextLevel);
    }
  }

  private void add(List<Page> pages)
  {
    for (final Page page : pages)
    {
      add(page);
    }
  }

  public void add(final Page page) throws IllegalArgumentException
  {
    final long pageId = page.getId();
    // The new index is the map size before insertion, so positions stay consecutive; for a
    // duplicate id the entry is already overwritten when the exception is thrown.
    final Integer oldPosition = positions.put(pageId, positions.size());
    if (oldPosition != null)
    {
      throw new IllegalArgumentException(String.format(
          "Cannot set the same page twice! "
              + "Old position %s and new position %s.", oldPosition,
          positions.size()));
    }
  }

  @Override
  public int compare(PropertiesDocument document1, PropertiesDocument document2)
  {
    // Document ids are looked up among the stored page ids; a document that was never added gets
    // null, which commons-lang ObjectUtils.compare sorts before any index.
    final Integer position1 = positions.get(document1.getDocumentId());
    final Integer position2 = positions.get(document2.getDocumentId());

    return ObjectUtils.compare(position1, position2);
  }
}
