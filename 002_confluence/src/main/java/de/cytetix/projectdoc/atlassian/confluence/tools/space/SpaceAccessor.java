/*
 * Provides the spaces to iterate over. An empty key list gives all spaces; otherwise only the
 * listed keys that resolve to a space are kept, in list order. The iterator is built once in the
 * constructor, and iterator() hands out that same instance, so the accessor can be traversed only
 * once.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the provided spaces. If no space keys are given, all spaces are
 * iterated over.
 */
public class SpaceAccessor implements Iterable<Space>
{
  private final Iterator<Space> spacesIterator;

  public SpaceAccessor(SpaceManager spaceManager, List<String> spaceKeys)
  {
    // spaceKeys must not be null, since isEmpty is called on it.
    boolean requestAllSpaces = spaceKeys.isEmpty();
    spacesIterator = requestAllSpaces ? spaceManager.getAllSpaces().iterator()
        : fetchSpaces(spaceManager, spaceKeys);
  }

  private Iterator<Space> fetchSpaces(SpaceManager spaceManager,
      List<String> spaceKeys)
  {
    List<Space> spaces = new ArrayList<>(spaceKeys.size());

    for (String spaceKey : spaceKeys)
    {
      Space space = spaceManager.getSpace(spaceKey);
      // Unknown keys are skipped silently, so ["A", "missing"] yields only space A. A duplicated
      // key yields its space twice.
      if (space != null)
      {
        spaces.add(space);
      }
    }

    return spaces.iterator();
  }

  @Override
  public Iterator<Space> iterator()
  {
    return spacesIterator;
  }
}
