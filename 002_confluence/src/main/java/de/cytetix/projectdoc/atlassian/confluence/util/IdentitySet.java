package de.cytetix.projectdoc.atlassian.confluence.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A set whose membership is by identity, not by equality: two equal but distinct instances are
 * two elements.
 */
public class IdentitySet<E> extends AbstractSet<E> {
  /**
   * Backed by an IdentityHashMap, so membership uses == and the identity hash code. The elements'
   * equals and hashCode are never called.
   */
  private final Set<E> elements =
      Collections.newSetFromMap(new IdentityHashMap<E, Boolean>());

  @Override
  public boolean add(final E element) {
    return elements.add(element);
  }

  @Override
  public boolean contains(final Object element) {
    return elements.contains(element);
  }

  @Override
  public boolean remove(final Object element) {
    return elements.remove(element);
  }

  @Override
  public Iterator<E> iterator() {
    return elements.iterator();
  }

  @Override
  public int size() {
    return elements.size();
  }
}
