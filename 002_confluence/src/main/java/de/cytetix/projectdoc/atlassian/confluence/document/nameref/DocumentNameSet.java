/*
 * Collects name references in a sorted set without duplicates and keeps that set as a property of
 * a ConversionContext under the class name, so every caller working on one conversion shares one
 * set. Once the set holds entries, its comma-joined form can be written to a document as an
 * artificial property.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Collects all name references.
 */
public class DocumentNameSet {
  public static final String KEY = DocumentNameSet.class.getName();

  /**
   * The TreeSet orders and deduplicates by DocumentNameRef.compareTo, so two refs with the same
   * "doctype:name" key are stored once.
   */
  private final Set<DocumentNameRef> refs = new TreeSet<DocumentNameRef>();

  public static DocumentNameSet ensure(
      final ConversionContext conversionContext) {
    // A property of any other type under this key is overwritten by a new, empty set.
    final Object instance = conversionContext.getProperty(KEY);
    if (instance instanceof DocumentNameSet) {
      return (DocumentNameSet) instance;
    }

    final DocumentNameSet set = new DocumentNameSet();
    conversionContext.setProperty(KEY, set);
    return set;
  }

  @Nullable
  public static DocumentNameSet get(final ConversionContext conversionContext) {
    final Object instance = conversionContext.getProperty(KEY);
    if (instance instanceof DocumentNameSet) {
      return (DocumentNameSet) instance;
    }

    // A property of the wrong type is removed, so later lookups find nothing instead of failing
    // again.
    if (instance != null) {
      conversionContext.removeProperty(KEY);
    }
    return null;
  }

  public static boolean setArtificialProperty(
      final ConversionContext conversionContext,
      final ProjectdocDocument document) {
    final Object instance = conversionContext.getProperty(KEY);
    // Writes only when a non-empty set exists and reports whether it did; no set or an empty set
    // leaves the document unchanged.
    if ((instance instanceof DocumentNameSet)
        && !((DocumentNameSet) instance).isEmpty()) {
      final String value = instance.toString();
      document.putPlainArtificial("projectdoc.documentNameRefs", value);
      return true;
    }

    return false;
  }

  public boolean isEmpty() {
    return refs.isEmpty();
  }

  public DocumentNameRef add(final String doctype, final String name) {
    final DocumentNameRef ref = new DocumentNameRef(doctype, name);
    // The new ref is returned even when an equal one is already stored; the set then stays as it
    // was.
    refs.add(ref);
    return ref;
  }

  @Override
  public String toString() {
    return Utils.toCommaCollection(refs);
  }
}
