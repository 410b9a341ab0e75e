/*
 * Orders documents by the page tree without building it up front. For each compared pair it walks
 * both pages' ancestor chains from the root to the first page where they part, then decides by
 * depth (breadth-first only) or by position among siblings. Ancestor chains per document id and
 * sibling positions per page id are cached in synchronized maps that live as long as the
 * comparator. Repeated comparisons during one sort therefore reuse earlier lookups. Pages under
 * different roots cannot be compared and raise IllegalArgumentException.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sort;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OnTheFlyMemorizingPageComparator implements
    PageHierarchyComparator
{
  private static final Logger LOG =
      LoggerFactory.getLogger(OnTheFlyMemorizingPageComparator.class);

  /**
   * Key for the comparator id in an instance specification.
   * 
   * @see ComparatorRegistry
   */
  public static final String ID = "mem";

  /**
   * True keeps a subtree before the next sibling; false puts the shallower page first wherever
   * chains part.
   */
  private final boolean depthFirst;

  /**
   * Document id to its ancestor chain, filled on the first comparison of that document.
   */
  private final Map<Long, Pages> pagesRepo =
      Collections.synchronizedMap(new HashMap<Long, Pages>());

  /**
   * Page id to its index among the parent's sorted children.
   */
  private final Map<Long, Integer> pagePositions =
      Collections.synchronizedMap(new HashMap<Long, Integer>());

  private OnTheFlyMemorizingPageComparator(final boolean depthFirst)
  {
    this.depthFirst = depthFirst;
  }

  private static final class Pages implements Iterable<Page>
  {
    private final List<Page> pages;

    /**
     * Holds the ancestors followed by the page itself, and the code treats index 0 as the root. A
     * document without a page gets an empty chain, which then fails the common-root check.
     */
    private Pages(final PropertiesDocument document)
    {
      final Page page = document.getPage();
      if (page != null)
      {
        final List<Page> ancestors = AncestorPageHelper.getAncestors(page);
        pages = new ArrayList<>(ancestors.size() + 1);
        pages.addAll(ancestors);
        pages.add(document.getPage());
      }
      else
      {
        pages = new ArrayList<>(0);
      }
    }

    private int size()
    {
      return pages.size();
    }

    @Override
    public Iterator<Page> iterator()
    {
      return pages.iterator();
    }
  }

  private Pages createPages(final PropertiesDocument document)
  {
    Pages pages = pagesRepo.get(document.getDocumentId());
    if (pages == null)
    {
      pages = new Pages(document);
      pagesRepo.put(document.getDocumentId(), pages);
    }
    return pages;
  }

  private static boolean haveSameRoot(final Pages pages1, final Pages pages2)
  {
    if (pages1.size() == 0 || pages2.size() == 0)
    {
      return false;
    }

    return pages1.pages.get(0).getId() == pages2.pages.get(0).getId();
  }

  private Integer getPosition(final Page page)
  {
    // An explicit page position wins over the computed sibling index.
    Integer position = page.getPosition();
    if (position == null)
    {
      position = pagePositions.get(Long.valueOf(page.getId()));
      if (position == null)
      {
        final Page parent = page.getParent();
        if (parent != null)
        {
          final List<Page> sortedChildren = parent.getSortedChildren();
          // indexOf gives -1 when the parent's sorted children lack this page; then nothing is
          // cached.
          position = sortedChildren.indexOf(page);
          if (position.intValue() >= 0)
          {
            int childPosition = 0;
            // Caching all siblings at once spares later siblings another getSortedChildren call.
            for (final Page child : sortedChildren)
            {
              pagePositions.put(Long.valueOf(child.getId()), childPosition++);
            }
          }
        }
      }
    }
    // Null means no explicit position and no parent; callers still receive the null or -1, which
    // sorts before real positions.
    if (position == null || position.intValue() < 0)
    {
      final Page parent = page.getParent();
      LOG.warn("Cannot determine position for child " + page.getId()
               + (parent != null ? " for parent " + parent.getId() + ": "
                   + parent.getSortedChildren() : " without parent"));
    }
    return position;
  }

  public static Comparator<PropertiesDocument> depthFirst()
  {
    final OnTheFlyMemorizingPageComparator comparator =
        new OnTheFlyMemorizingPageComparator(true);
    return comparator;
  }

  public static Comparator<PropertiesDocument> breadthFirst()
  {
    final OnTheFlyMemorizingPageComparator comparator =
        new OnTheFlyMemorizingPageComparator(false);
    return comparator;
  }

  @Override
  public int compare(final PropertiesDocument doc1,
      final PropertiesDocument doc2)
  {
    // Equal document ids compare equal without touching the page tree.
    if (doc1.getDocumentId() == doc2.getDocumentId())
    {
      return 0;
    }

    final Pages pages1 = createPages(doc1);
    final Pages pages2 = createPages(doc2);

    if (!haveSameRoot(pages1, pages2))
    {
      throw new IllegalArgumentException("Cannot compare pages without common "
          + "ancestor! " + doc1.getDisplayTitle() //
          + " (" + doc1.getDocumentId() + ") has no common ancestor with " //
          + doc2.getDisplayTitle() + " (" + doc2.getDocumentId() + ")");
    }

    try
    {
      // The helper expects the longer chain first; when the second is longer the arguments are
      // swapped and the result negated to keep doc1-versus-doc2 order.
      if (pages1.size() >= pages2.size())
      {
        return compareLongerListWithShorterList(pages1, pages2);
      }
      return -compareLongerListWithShorterList(pages2, pages1);
    }
    catch (final IllegalArgumentException e)
    {
      // Any failure inside the walk is reported again with both documents' titles and ids.
      throw new IllegalArgumentException("Cannot compare pages without common "
          + "ancestor! " + doc1.getDisplayTitle() + " ("
          + doc1.getDocumentId() + ") has no common ancestor with "
          + doc2.getDisplayTitle() + " (" + doc2.getDocumentId() + ")");
    }
  }

  private int compareLongerListWithShorterList(final Pages pagesLong,
      final Pages pagesShort)
  {
    final int size = pagesLong.size();
    final boolean hasEqualSize = size == pagesShort.size();

    final Iterator<Page> shortIterator = pagesShort.iterator();

    // All earlier entries matched, so at the first differing pages both are children of the same
    // parent.
    for (final Page pageLong : pagesLong)
    {
      final Page pageShort = shortIterator.next();
      final long pageLongId = pageLong.getId();
      final long pageShortId = pageShort.getId();
      if (pageLongId != pageShortId)
      {
        if (!depthFirst)
        {
          // Example: chains R,A,C and R,B differ at A and B; breadth-first returns 1 here because
          // the first chain is deeper, while depth-first compares the positions of A and B.
          final int height = ObjectUtils.compare(pagesLong.size(),
              pagesShort.size());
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
        if (hasEqualSize)
        {
          final Integer position1 = getPosition(pageLong);
          final Integer position2 = getPosition(pageShort);
          return ObjectUtils.compare(position1, position2);
        }
        // The short chain is a proper prefix, so its page is an ancestor of the other and sorts
        // first.
        return 1;
      }
    }

    // normally cannot happen as we checked if both pages have the same root.
    throw new IllegalArgumentException();
  }
}
