/*
 * Remembers the ids of documents seen so far. visit answers true only on the first call for a
 * given document id, because the set's add reports whether the id was new.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.HashSet;
import java.util.Set;

/**
 * A check to determine if a document was traversed earlier.
 */
public class DocumentTraversalChecker {
  private final Set<Long> traversedDocuments;

  public DocumentTraversalChecker() {
    traversedDocuments = new HashSet<>();
  }

  public boolean visit(final PropertiesDocument propertiesDocument) {
    return traversedDocuments.add(propertiesDocument.getDocumentId());
  }

}
