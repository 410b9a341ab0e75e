/*
 * Orders spaces by key with String.compareTo, which is case-sensitive, so uppercase keys sort
 * before lowercase ones. It is stateless and shared through INSTANCE.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import com.atlassian.confluence.spaces.Space;

import java.util.Comparator;

/**
 * Compares two spaces based on its space keys.
 */
public final class SpaceKeyComparator implements Comparator<Space>
{
  public static final SpaceKeyComparator INSTANCE = new SpaceKeyComparator();

  private SpaceKeyComparator()
  {
  }

  @Override
  public int compare(final Space o1, final Space o2)
  {
    // A null space or a null key throws NullPointerException.
    return o1.getKey().compareTo(o2.getKey());
  }
}
