/*
 * Callback run for each traversed document; it may add found documents to the given result.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

public interface Processor {
  void process(TraversalResult traversalResult, ResultMetadata metadata,
      Associations associations);
}
