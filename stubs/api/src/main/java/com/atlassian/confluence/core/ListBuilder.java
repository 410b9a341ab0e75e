/* Stand-in for Confluence's ListBuilder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands out a list of items in batches.
 *
 * @param <T> the type of the items.
 */
public class ListBuilder<T> implements Iterable<List<T>>
{
  // ******************************** Constants *******************************

  private static final int BATCH_SIZE = 100;

  // ********************************* Fields *********************************

  private final List<T> items;

  // ****************************** Initializers ******************************

  public ListBuilder(final List<T> items)
  {
    this.items = new ArrayList<>(items);
  }

  // ********************************* Methods ********************************

  /**
   * Iterates over the batches of at most a hundred items, in the order of the
   * list.
   */
  @Override
  public Iterator<List<T>> iterator()
  {
    final List<List<T>> batches = new ArrayList<>();
    for (int i = 0; i < items.size(); i += BATCH_SIZE)
    {
      batches.add(items.subList(i, Math.min(i + BATCH_SIZE, items.size())));
    }
    return batches.iterator();
  }
}
