/*
 * Turns a list of starting documents into traversal results; from selects the strategy from a
 * property value. Each strategy first filters the starting documents through the result's visit
 * check and records them at depth 0. NONE stops there. BREADTH_FIRST and DEPTH_FIRST wrap the
 * result and hand every recorded document to the processor, which adds the documents it finds
 * through the wrapper.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A strategy to traverse in a document graph.
 */
public enum TraversalStrategy {
  /**
   * Ignores associations and processor; a document listed twice is recorded once, because its
   * second visit fails.
   */
  NONE(TraversalStrategyConstants.TRAVERSAL_STRATEGY_NONE) { // CHECKSTYLE:OFF
    // CHECKSTYLE:ON
    @Override
    public void traverse(final TraversalResult traversal,
        final List<PropertiesDocument> documents,
        final Associations associations, final Processor processor) {
      for (final PropertiesDocument document : documents) {
        if (!traversal.visit(document)) {
          continue;
        }

        final ResultMetadata metadata = new ResultMetadata(0, document);
        traversal.add(metadata);
      }
    }
  },

  BREADTH_FIRST(TraversalStrategyConstants.TRAVERSAL_STRATEGY_BREADTH_FIRST) { // CHECKSTYLE:OFF
    // CHECKSTYLE:ON
    @Override
    public void traverse(final TraversalResult traversal,
        final List<PropertiesDocument> documents,
        final Associations associations, final Processor processor) {
      final List<ResultMetadata> metadataList = toMetadata(traversal, documents);
      // All starting documents are recorded before any processing, so they come out ahead of every
      // found document.
      traversal.addAll(metadataList);

      final BreadthFirstTraversalResult traversalWrapper =
          new BreadthFirstTraversalResult(traversal, metadataList);

      // The loop also sees the documents the processor adds, because the wrapper's iterator moves
      // to the collected next level when the current one is exhausted.
      for (final ResultMetadata metadata : traversalWrapper) {
        processor.process(traversalWrapper, metadata, associations);
      }
    }
  },

  DEPTH_FIRST(TraversalStrategyConstants.TRAVERSAL_STRATEGY_DEPTH_FIRST) { // CHECKSTYLE:OFF
    // CHECKSTYLE:ON
    @Override
    public void traverse(final TraversalResult traversal,
        final List<PropertiesDocument> documents,
        final Associations associations, final Processor processor) {
      final List<ResultMetadata> metadataList = toMetadata(traversal, documents);
      DepthFirstTraversalResult traversalWrapper =
          new DepthFirstTraversalResult(traversal, processor, associations,
              metadataList);

      for (final ResultMetadata metadata : metadataList) {
        // Each starting document is recorded and then fully processed before the next one, so the
        // documents found from it follow it directly.
        traversal.add(metadata);

        processor.process(traversalWrapper, metadata, associations);
      }

    }
  };

  private final String id;

  private TraversalStrategy(final String id) {
    this.id = id;
  }

  /**
   * With a checking result such as DocumentListTraversalResult, visiting here marks the starting
   * documents as seen, so later additions of them are dropped.
   */
  private static LinkedList<ResultMetadata> toMetadata(
      final TraversalResult traversal,
      final List<PropertiesDocument> documents) {
    final LinkedList<ResultMetadata> metadataList =
        new LinkedList<ResultMetadata>();
    for (final PropertiesDocument document : documents) {
      if (!traversal.visit(document)) {
        continue;
      }

      final ResultMetadata metadata = new ResultMetadata(0, document);
      metadataList.add(metadata);
    }
    return metadataList;
  }

  public abstract void traverse(final TraversalResult traversal,
      final List<PropertiesDocument> documents,
      final Associations associations, Processor processor);

  /**
   * Blank input gives NONE; otherwise the id must match exactly, so "depth-first" gives
   * DEPTH_FIRST while "Depth-First" throws.
   */
  public static TraversalStrategy from(final String string)
      throws IllegalArgumentException { // CHECKSTYLE:OFF
    // CHECKSTYLE:ON
    if (StringUtils.isBlank(string)) {
      return NONE;
    }

    for (final TraversalStrategy strategy : values()) {
      if (string.equals(strategy.id)) {
        return strategy;
      }
    }

    throw new IllegalArgumentException("Unknown traversal strategy: " + string);
  }

  /**
   * Returns the id, so from(strategy.toString()) yields the same strategy.
   */
  @Override
  public String toString() {
    return id;
  }
}
