/*
 * Collects traversal results into a flat list in the order they are added, and tracks visited
 * document ids so a document is taken once. Calling traverse hands this instance to the configured
 * strategy as the delegate that wrapping results forward to. asList then drops the depth from each
 * entry.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat list of results. Can be used to store documents in traversal order.
 */
public class DocumentListTraversalResult extends AbstractTraversalResult {
  private final List<ResultMetadata> result;
  private final DocumentTraversalChecker traversalChecker;
  private final TraversalStrategy traversalStrategy;

  public DocumentListTraversalResult(final int initialSize,
      final TraversalStrategy traversalStrategy) {
    result = new ArrayList<>(initialSize);
    traversalChecker = new DocumentTraversalChecker();
    this.traversalStrategy = traversalStrategy;
  }

  public void traverse(final List<PropertiesDocument> documents,
      final Associations associations, final Processor processor) {
    traversalStrategy.traverse(this, documents, associations, processor);
  }

  @Override
  public void add(final ResultMetadata metadata) {
    // Appends without checking visit; the strategies and wrappers call visit before adding.
    result.add(metadata);
  }

  @Override
  public boolean visit(final PropertiesDocument document) {
    return traversalChecker.visit(document);
  }

  public List<PropertiesDocument> asList() {
    final List<PropertiesDocument> documents =
        new ArrayList<>(result.size());
    for (final ResultMetadata metadata : result) {
      documents.add(metadata.getDocument());
    }

    return documents;
  }
}
