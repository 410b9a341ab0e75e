/*
 * Sink that traversal strategies fill: visit decides whether a document is taken, and the add
 * methods record it with its depth.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.List;

public interface TraversalResult {
  void add(final ResultMetadata metadata);

  void add(final PropertiesDocument document);

  boolean visit(PropertiesDocument document);

  void addAll(List<ResultMetadata> next);
}
