/*
 * Wraps a traversal result to walk documents level by level. Iteration yields the starting level,
 * while documents the processor adds during that pass are collected as the next level and also
 * forwarded to the delegate. When the current level runs out, the collected level becomes current,
 * a fresh collector starts and the depth rises by one. Additions made after that are recorded one
 * level deeper.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class BreadthFirstTraversalResult extends AbstractTraversalResult
    implements Iterable<ResultMetadata> {
  private final TraversalResult delegate;
  private Iterator<ResultMetadata> currentIterator;
  private List<ResultMetadata> next = new ArrayList<>(16); // CHECKSTYLE:OFF:

  // CHECKSTYLE:ON

  public BreadthFirstTraversalResult(final TraversalResult delegate,
      final List<ResultMetadata> current) {
    this.delegate = delegate;
    this.currentIterator = current.iterator();
  }

  public TraversalResult getDelegate() {
    return delegate;
  }

  @Override
  public void add(final ResultMetadata metadata) {
    // Documents the delegate reports as already visited are dropped, so a document reached twice
    // is processed and recorded once.
    if (visit(metadata.getDocument())) {
      next.add(metadata);
      delegate.add(metadata);
    }
  }

  @Override
  public Iterator<ResultMetadata> iterator() {
    return new Iterator<ResultMetadata>() {
      @Override
      public boolean hasNext() {
        if (currentIterator.hasNext()) {
          return true;
        }

        if (next.isEmpty()) {
          return false;
        }

        currentIterator = next.iterator();
        next = new ArrayList<>(16); // CHECKSTYLE:OFF
        // Documents found from the next level are recorded one level deeper.
        incrementDepth();

        // CHECKSTYLE:ON

        return true;
      }

      // Repeats the level switch from hasNext, so calling next without hasNext still moves on to
      // the following level. It rethrows only when the collected level is empty too.
      @Override
      public ResultMetadata next() {
        try {
          return currentIterator.next();
        } catch (final NoSuchElementException e) { // CHECKSTYLE:OFF
          // CHECKSTYLE:ON
          if (next.isEmpty()) {
            throw e;
          }

          currentIterator = next.iterator();
          next = new ArrayList<>(16); // CHECKSTYLE:OFF:
          incrementDepth();

          // CHECKSTYLE:ON

          return currentIterator.next();
        }
      }
    };
  }

  @Override
  public boolean visit(final PropertiesDocument document) {
    return delegate.visit(document);
  }
}
