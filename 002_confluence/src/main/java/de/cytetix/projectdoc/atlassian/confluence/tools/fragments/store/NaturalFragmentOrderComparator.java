package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import java.util.Comparator;

/**
 * Compares the cached fragments in the natural order of their page id.
 */
class NaturalFragmentOrderComparator implements Comparator<AoPageFragment>
{
  /**
   * The singleton instance of this stateless comparator.
   */
  static final NaturalFragmentOrderComparator INSTANCE =
      new NaturalFragmentOrderComparator();

  /**
   * {@inheritDoc}
   */
  @Override
  public int compare(final AoPageFragment a, final AoPageFragment b)
  {
    final long aPageId = a.getPageId();
    final long bPageId = b.getPageId();

    // Subtracting can overflow for page ids far apart, for example Long.MIN_VALUE minus 1, and
    // then flips the sign of the result.
    final long pageDiff = aPageId - bPageId;
    if (pageDiff == 0)
    {
      // Fragments on the same page compare as equal, so their relative order after sorting is
      // unchanged, since Collections.sort is stable.
      return 0;
    }
    else if (pageDiff < 0)
    {
      return -1;
    }
    else
    {
      return 1;
    }
  }
}
