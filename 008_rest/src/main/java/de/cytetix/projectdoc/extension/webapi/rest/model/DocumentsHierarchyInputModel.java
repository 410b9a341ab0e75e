/*
 * Input model for a forest of documents: it holds the top-level DocumentHierarchyInputModel nodes,
 * each of which carries its own children. Iteration yields only the top-level nodes, and toString
 * prints each of them, with its subtree, after a "===" separator line.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resource capturing the details of a list of documents.
 *
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentsHierarchyInputModel
    implements Iterable<DocumentHierarchyInputModel> {
  /**
   * The top-level documents of the hierarchy.
   */
  @XmlElement(name = "documents")
  private List<DocumentHierarchyInputModel> documents = new ArrayList<DocumentHierarchyInputModel>();

  @Override
  public Iterator<DocumentHierarchyInputModel> iterator() {
    // A null list iterates as empty instead of failing.
    if (documents != null) {
      return documents.iterator();
    }
    return Collections.emptyIterator();
  }

  @Override
  public String toString() {
    final StringBuilder buffer;
    {
      final int capacity = 8 * 1024;
      buffer = new StringBuilder(capacity);
    }

    for (final DocumentHierarchyInputModel document : documents) {
      buffer.append("\n===\n").append(document);
    }

    return buffer.toString();
  }
}
