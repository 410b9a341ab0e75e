/*
 * Keeps unique names in natural String order, so iteration is case-sensitive and "Zeta" comes
 * before "alpha". Adding null throws NullPointerException under natural ordering.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * A property names organizer that uses a sorted set.
 */
class PropertyNamesOrganizerSortedSet implements PropertyNamesOrganizer
{
  private final TreeSet<String> propertyNames = new TreeSet<>();

  @Override
  public boolean isCheckMode()
  {
    return true;
  }

  @Override
  public void add(final String propertyName)
  {
    propertyNames.add(propertyName);
  }

  @Override
  public boolean contains(final String propertyName)
  {
    return propertyNames.contains(propertyName);
  }

  @Override
  public Iterator<String> iterator()
  {
    return propertyNames.iterator();
  }

  @Override
  public boolean isEmpty()
  {
    return propertyNames.isEmpty();
  }
}
