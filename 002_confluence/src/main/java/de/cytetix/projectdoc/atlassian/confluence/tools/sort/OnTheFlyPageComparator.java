/*
 * Orders documents by their place in the page tree with the same pairwise walk as the memorizing
 * variant. It keeps no state besides the traversal mode, so both ancestor chains and all sibling
 * positions are recomputed on each comparison. For each pair it builds root-to-page chains and
 * rejects pairs without a common root. It then compares at the first page where the chains part:
 * by depth in breadth-first mode when the depths differ, otherwise by sibling position.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sort;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public final class OnTheFlyPageComparator
    implements PageHierarchyComparator, Serializable
{
  /**
   * Key for the comparator id in an instance specification.
   * 
   * @see ComparatorRegistry
   */
  public static final String ID = "no-mem";

  /**
   * True keeps a subtree together before its next sibling; false puts the shallower page first
   * wherever chains part.
   */
  private final boolean depthFirst;

  private OnTheFlyPageComparator(final boolean depthFirst)
  {
    this.depthFirst = depthFirst;
  }

  public static Comparator<PropertiesDocument> depthFirst()
  {
    final OnTheFlyPageComparator comparator = new OnTheFlyPageComparator(true);
    return comparator;
  }

  public static Comparator<PropertiesDocument> breadthFirst()
  {
    final OnTheFlyPageComparator comparator = new OnTheFlyPageComparator(false);
    return comparator;
  }

  @Override
  public int compare(final PropertiesDocument doc1,
      final PropertiesDocument doc2)
  {
    // Identical document ids compare equal before any page lookup.
    if (doc1.getDocumentId() == doc2.getDocumentId())
    {
      return 0;
    }

    final List<Page> pages1 = createPages(doc1);
    final List<Page> pages2 = createPages(doc2);

    if (!haveSameRoot(pages1, pages2))
    {
      throw new IllegalArgumentException("Cannot compare pages without common "
          + "ancestor! " + doc1.getDisplayTitle() //
          + " (" + doc1.getDocumentId() + ") has no common ancestor with " //
          + doc2.getDisplayTitle() + " (" + doc2.getDocumentId() + ")");
    }

    try
    {
      // The longer chain goes first; swapping and negating keeps the sign relative to doc1.
      if (pages1.size() >= pages2.size())
      {
        return compareLongerListWithShorterList(pages1, pages2);
      }
      return -compareLongerListWithShorterList(pages2, pages1);
    }
    catch (final IllegalArgumentException e)
    {
      // Failures in the walk are rethrown with both documents' titles and ids.
      throw new IllegalArgumentException("Cannot compare pages without common "
          + "ancestor! " + doc1.getDisplayTitle() + " ("
          + doc1.getDocumentId() + ") has no common ancestor with "
          + doc2.getDisplayTitle() + " (" + doc2.getDocumentId() + ")");
    }
  }

  private static boolean haveSameRoot(final List<Page> pages1,
      final List<Page> pages2)
  {
    if (pages1.size() == 0 || pages2.size() == 0)
    {
      return false;
    }

    // Index 0 holds the topmost ancestor, so equal ids there mean one shared root; empty chains
    // from documents without a page never match.
    return pages1.get(0).getId() == pages2.get(0).getId();
  }

  /**
   * Builds the ancestors followed by the page itself, or an empty list when the document has no
   * page.
   */
  private List<Page> createPages(final PropertiesDocument document)
  {
    final Page page = document.getPage();
    if (page != null)
    {
      final List<Page> ancestors = AncestorPageHelper.getAncestors(page);
      final List<Page> pages = new ArrayList<>(ancestors.size() + 1);
      pages.addAll(ancestors);
      pages.add(document.getPage());
      return pages;
    }
    else
    {
      return new ArrayList<>(0);
    }
  }

  private int compareLongerListWithShorterList(final List<Page> pagesLong,
      final List<Page> pagesShort)
  {
    final int size = pagesLong.size();
    final boolean hasEqualSize = size == pagesShort.size();

    final Iterator<Page> shortIterator = pagesShort.iterator();

    // All earlier entries matched, so the first differing pages are siblings under one parent.
    for (final Page pageLong : pagesLong)
    {
      final Page pageShort = shortIterator.next();
      final long pageLongId = pageLong.getId();
      final long pageShortId = pageShort.getId();
      if (pageLongId != pageShortId)
      {
        if (!depthFirst)
        {
          // Example: chains R,A,C and R,B give 1 here because the first is deeper; in depth-first
          // mode the positions of A and B decide instead.
          final int height =
              ObjectUtils.compare(pagesLong.size(), pagesShort.size());
          if (height != 0)
          {
            return height;
          }
        }
        final Integer position1 = getPosition(pageLong);
        final Integer position2 = getPosition(pageShort);
        return ObjectUtils.compare(position1, position2);
      }

      if (!shortIterator.hasNext())
      {
        // Same length and all ids equal means the same page, compared by its own position.
        if (hasEqualSize)
        {
          final Integer position1 = getPosition(pageLong);
          final Integer position2 = getPosition(pageShort);
          return ObjectUtils.compare(position1, position2);
        }
        // The shorter chain is a prefix, so its page is an ancestor and sorts before this
        // descendant.
        return 1;
      }
    }

    // normally cannot happen as we checked if both pages have the same root.
    throw new IllegalArgumentException();
  }

  /**
   * Without an explicit position this uses the index among the parent's sorted children, which is
   * -1 if the page is absent. A page without a parent keeps a null position.
   */
  private Integer getPosition(final Page page)
  {
    Integer position = page.getPosition();
    final Page parent = page.getParent();
    if (position == null && parent != null)
    {
      position = parent.getSortedChildren().indexOf(page);
    }
    return position;
  }
}
