/*
 * Base for traversal results. It stamps each document added directly with the current depth, and
 * routes document and list additions into the single-metadata add that subclasses supply.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.List;

public abstract class AbstractTraversalResult implements TraversalResult {
  /**
   * A depth of {@code 1} indicates, first level.
   */
  private int depth = 1;

  protected AbstractTraversalResult() {
  }

  public void incrementDepth() {
    depth++;
  }

  /**
   * The depth is read at call time, so documents added after incrementDepth are recorded one level
   * deeper.
   */
  @Override
  public void add(final PropertiesDocument document) {
    final ResultMetadata metadata = new ResultMetadata(depth, document);
    add(metadata);
  }

  @Override
  public void addAll(final List<ResultMetadata> metadataList) {
    for (final ResultMetadata metadata : metadataList) {
      this.add(metadata);
    }
  }

}
