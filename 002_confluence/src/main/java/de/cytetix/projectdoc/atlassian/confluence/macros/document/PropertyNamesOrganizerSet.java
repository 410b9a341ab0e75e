package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A property names organizer that uses a set to store the properties and
 * ensures unique entries.
 */
class PropertyNamesOrganizerSet implements PropertyNamesOrganizer
{
  /**
   * Duplicates collapse and iteration order is unspecified, so callers must not rely on the order
   * names were added.
   */
  private final Set<String> propertyNames = new HashSet<>();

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
