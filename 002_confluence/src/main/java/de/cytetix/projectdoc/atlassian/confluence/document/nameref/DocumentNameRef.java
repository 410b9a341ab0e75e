/*
 * Identifies a document by its doctype and name, joined once into a key "doctype:name" that alone
 * drives ordering, equality, hashing and the string form. A static helper builds a search query
 * that matches such a key, taken from a document's properties, exactly.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

/**
 * A reference to a projectdoc document for a specific document type.
 */
public class DocumentNameRef implements Comparable<DocumentNameRef> {
  private final String doctype;

  private final String name;

  private final String key;

  public DocumentNameRef(final String doctype, final String name) {
    this.doctype = doctype;
    this.name = name;
    // Example: doctype "role" and name "Admin" give the key "role:Admin".
    this.key = createValue(doctype, name);
  }

  public String getDoctype() {
    return doctype;
  }

  public String getName() {
    return name;
  }

  private static String createValue(final String doctype, final String name) {
    return doctype + ':' + name;
  }

  @Override
  public int compareTo(final DocumentNameRef o) {
    // Ordering is plain string order of the whole key, so "a:z" sorts before "ab:c" because ':'
    // (58) is below 'b' (98).
    return key.compareTo(o.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    // The exact class check means an instance of a subclass never equals an instance of this
    // class.
    if ((object == null) || (getClass() != object.getClass())) {
      return false;
    }

    final DocumentNameRef other = (DocumentNameRef) object;
    return (key.equals(other.key));
  }

  public static String createQueryString(final ProjectdocDocument document,
      final String nameName, final String doctypeName) {
    final StringBuilder queryBuffer = new StringBuilder(512);
    // The field name is assembled as "projectdoc.documentNameRefsExact=", followed by the quoted
    // key.
    queryBuffer.append("projectdoc.documentNameRefs").append("Exact=");

    // The name comes from the property's rendered value and the doctype from its original value,
    // then both are joined the same way as the key.
    final String name = DocumentProperty.getNormalizedRenderedValue(document,
        nameName);
    final String doctype = DocumentProperty.getNormalizedOriginalValue(
        document, doctypeName);
    final String value = createValue(doctype, name);
    queryBuffer.append('"').append(MacroUtils.antiTokenize(value)).append('"');

    return queryBuffer.toString();
  }

  @Override
  public String toString() {
    return key;
  }
}
