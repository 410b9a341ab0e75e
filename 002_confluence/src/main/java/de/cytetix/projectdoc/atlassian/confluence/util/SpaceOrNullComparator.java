/*
 * Orders space-name strings naturally, with null sorting before every non-null value through
 * ObjectUtils.compare, so sorted collections can hold a null name without a NullPointerException.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Smooths the comparison of {@code null} and values when comparing space names.
 */
public final class SpaceOrNullComparator implements Comparator<String>
{
  public static final Comparator<String> INSTANCE =
      new SpaceOrNullComparator();

  @Override
  public int compare(final String o1, final String o2)
  {
    return ObjectUtils.compare(o1, o2);
  }

  /**
   * Copies the collection into a TreeSet with this ordering; equal names collapse into one entry
   * and at most one null is kept.
   */
  public static TreeSet<String> createTreeSet(
      final Collection<String> collection)
  {
    final TreeSet<String> set = new TreeSet<String>(INSTANCE);
    set.addAll(collection);
    return set;
  }
}
