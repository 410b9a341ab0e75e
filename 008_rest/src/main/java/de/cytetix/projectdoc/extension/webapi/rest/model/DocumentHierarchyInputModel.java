/*
 * Input model for one node of a document tree: it inherits id, properties and sections from
 * DocumentInputModel and adds the node's child documents. Iterating a node walks only its direct
 * children, while toString renders this node and then every child recursively.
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
 * The resource capturing the details to add a new document.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentHierarchyInputModel extends DocumentInputModel
    implements Iterable<DocumentHierarchyInputModel> {
  /**
   * The child documents of this document.
   */
  @XmlElement(name = "children")
  private List<DocumentHierarchyInputModel> children = new ArrayList<DocumentHierarchyInputModel>();

  @Override
  public Iterator<DocumentHierarchyInputModel> iterator() {
    // A null children list yields an empty iterator rather than failing.
    if (children != null) {
      return children.iterator();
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

    {
      final String superStr = super.toString();
      buffer.append(superStr);
    }

    // Each child's own toString appends its children in turn, so the whole subtree is printed,
    // every node preceded by a "===" separator line.
    for (final DocumentHierarchyInputModel child : children) {
      buffer.append("\n===\n").append(child);
    }

    return buffer.toString();
  }
}
