/*
 * Collects space descriptors through add, then organize reorders them so that spaces with no
 * delegates lead and each other space follows a space it depends on. The order is built in sort by
 * first ordering by closure size, then inserting each descriptor behind the last already placed
 * descriptor it compares greater than or equal to.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class to order spaces.
 */
final class SpaceOrderer
{
  // --- consts ---------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(SpaceOrderer.class);

  // --- members --------------------------------------------------------------

  private final List<SpaceOrderDescriptor> spaces = new ArrayList<>();

  /**
   * When this system property is exactly "true", organize keeps the order in which descriptors
   * were added.
   */
  private static final String SP_UPGRADE_SKIP_ORGANIZE_SPACE_KEYS =
      "de.cytetix.projectdoc.upgrade.skipOrganizeSpaceKeys";

  // --- business -------------------------------------------------------------

  void add(final SpaceOrderDescriptor space)
  {
    spaces.add(space);
  }

  List<SpaceOrderDescriptor> organize()
  {
    if (!"true"
        .equals(System.getProperty(SP_UPGRADE_SKIP_ORGANIZE_SPACE_KEYS)))
    {
      // The member list is refilled from the result and returned itself, so callers receive the
      // orderer's own mutable list.
      final List<SpaceOrderDescriptor> result = sort(spaces);
      spaces.clear();
      spaces.addAll(result);
    }

    return spaces;
  }

  private static List<SpaceOrderDescriptor> sort(
      final List<SpaceOrderDescriptor> spaces)
  {
    // Sorts the given list in place, ascending by delegate closure size, so smaller closures are
    // placed first.
    Collections.sort(spaces);

    final LinkedList<SpaceOrderDescriptor> sorted = new LinkedList<>();

    for (int i = 0; i < spaces.size(); i++)
    {
      final SpaceOrderDescriptor currentUndecided = spaces.get(i);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Sorted spaces: {}\nChecking space {} ...", sorted,
            currentUndecided);
      }

      if (currentUndecided.isDelegateSpaceEmpty())
      {
        // Spaces without delegates depend on nothing and go to the front.
        sorted.addFirst(currentUndecided);
        continue;
      }
      // else: delegateSpace exists

      int result = -3;

      if (!sorted.isEmpty())
      {
        // Scans from the back, e.g. current closure {A} against placed A: A is in the closure,
        // giving 1, so current is inserted after A.
        for (int j = sorted.size() - 1; j >= 0; j--)
        {
          final SpaceOrderDescriptor currentSorted = sorted.get(j);

          result = SpaceOrderDescriptor
              .compareIntransitive(currentUndecided, currentSorted);

          if (result >= 0)
          {
            // Resetting to -3 marks the space as placed, so it is not added again below.
            result = -3;
            insertInto(sorted, currentUndecided, j);
            break;
          }
        }

        // A leftover -1 or -2 means no placed space precedes it, so it goes to the front.
        if (result != -3)
        {
          sorted.addFirst(currentUndecided);
        }
      }
      else
      {
        // sorted empty
        sorted.addLast(currentUndecided);
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Final sorted spaces: {}", sorted);
    }

    return sorted;
  }

  private static void insertInto(final LinkedList<SpaceOrderDescriptor> sorted,
      final SpaceOrderDescriptor space, final int index)
  {
    // Both branches insert directly after index.
    if (index >= sorted.size() - 1)
    {
      sorted.add(space);
    }
    else
    {
      sorted.add(index + 1, space);
    }
  }
}
