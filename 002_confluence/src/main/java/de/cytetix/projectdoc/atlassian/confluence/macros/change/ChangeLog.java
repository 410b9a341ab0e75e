/*
 * Collects Changes in a TreeMap keyed by ChangeKey, so iteration follows ChangeKey order. When a
 * change's key is already present, its comments are appended to the stored Change and the new
 * object is discarded.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class ChangeLog implements Iterable<Change> {
  private final Map<ChangeKey, Change> log =
      new TreeMap<ChangeKey, Change>();

  public ChangeLog() {
    // nothing to do
  }

  void addChange(final Change change) {
    final Change existing = log.get(change.getKey());

    if (existing == null) {
      log.put(change.getKey(), change);
    } else {
      existing.addComments(change.getComments());
    }
  }

  @Override
  public Iterator<Change> iterator() {
    return log.values().iterator();
  }
}
