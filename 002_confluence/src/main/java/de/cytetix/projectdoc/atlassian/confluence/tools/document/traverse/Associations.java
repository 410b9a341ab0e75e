/*
 * Holds an ordered list of associations, each built from one property name. Traversal strategies
 * pass this list unchanged to every Processor call.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of associations for a document.
 */
public class Associations implements Iterable<Association> {
  private final List<Association> associations = new ArrayList<>();

  public Associations() { // CHECKSTYLE:OFF
  }

  /**
   * Convenience form that starts the list with one association for the given property name.
   */
  public Associations(final String propertyName) {
    associations.add(new Association(propertyName));
  } // CHECKSTYLE:ON

  public void add(final String propertyName) {
    associations.add(new Association(propertyName));
  }

  @Override
  public Iterator<Association> iterator() {
    return associations.iterator();
  }

}
