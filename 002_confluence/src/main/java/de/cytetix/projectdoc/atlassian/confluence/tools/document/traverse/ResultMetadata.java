/*
 * Pairs a document with the traversal level at which it was recorded. Starting documents get 0,
 * and documents added through a wrapper get its current depth, which starts at 1.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

public class ResultMetadata {
  private final int depth;
  private final PropertiesDocument document;

  public ResultMetadata(final int depth, final PropertiesDocument document) {
    this.depth = depth;
    this.document = document;
  }

  public int getDepth() {
    return depth;
  }

  public PropertiesDocument getDocument() {
    return document;
  }
}
