/*
 * Keeps property names in insertion order and keeps duplicates, which is why check mode is off.
 * Lookups scan the list linearly.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A property names organizer that uses a list to store the properties.
 */
class PropertyNamesOrganizerList implements PropertyNamesOrganizer
{
  private final List<String> propertyNames = new ArrayList<>();

  @Override
  public boolean isCheckMode()
  {
    return false;
  }

  @Override
  public void add(final String propertyName)
  {
    // Adding the same name twice makes it appear twice when iterating.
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
