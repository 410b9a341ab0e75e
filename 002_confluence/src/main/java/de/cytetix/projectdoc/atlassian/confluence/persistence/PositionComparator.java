/*
 * Orders document properties by ascending position.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import java.util.Comparator;

public class PositionComparator
    implements Comparator<AoProjectdocDocumentProperty>
{
  public static final PositionComparator SINGLETON = new PositionComparator();

  @Override
  public int compare(final AoProjectdocDocumentProperty o1,
      final AoProjectdocDocumentProperty o2)
  {
    // Positions 3 and 7 give -4, so the property at position 3 sorts first.
    return o1.getPosition() - o2.getPosition();
  }
}
