/*
 * Wraps a traversal result so that each newly visited document the processor adds is forwarded to
 * the delegate and then processed at once. This descends along associations before the remaining
 * siblings are handled.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.Iterator;
import java.util.List;

public class DepthFirstTraversalResult extends AbstractTraversalResult
    implements Iterable<ResultMetadata> {
  private final TraversalResult delegate;
  private final Processor processor;
  private final Associations associations;
  private final List<ResultMetadata> current;

  public DepthFirstTraversalResult(final TraversalResult delegate,
      final Processor processor, final Associations associations,
      final List<ResultMetadata> current) {
    this.delegate = delegate;
    this.processor = processor;
    this.associations = associations;
    this.current = current;
  }

  public TraversalResult getDelegate() {
    return delegate;
  }

  @Override
  public void add(final ResultMetadata metadata) {
    // Processing right after recording makes the walk recursive: the processor may add further
    // documents to this wrapper before returning, so each branch is finished first.
    if (visit(metadata.getDocument())) {
      delegate.add(metadata);
      processor.process(this, metadata, associations);
    }
  }

  /**
   * Iteration covers only the starting list given to the constructor, not documents added later.
   */
  @Override
  public Iterator<ResultMetadata> iterator() {
    return current.iterator();
  }

  @Override
  public boolean visit(final PropertiesDocument document) {
    return delegate.visit(document);
  }
}
