package de.cytetix.projectdoc.atlassian.confluence.tools.document.subordinate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The specification of subdocuments.
 */
public class SubdocumentsSpecification implements
    Iterable<DocumentSpecification>, Serializable {
  // ********************************* Fields *********************************

  /** The serial version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Fully qualified class name, so the key cannot clash with keys derived from other classes.
   */
  public static final String KEY =
      SubdocumentsSpecification.class.getName();

  private final List<DocumentSpecification> documentSpecifications =
      new ArrayList<DocumentSpecification>();

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   */
  public SubdocumentsSpecification() {
  }

  // ****************************** Static Methods ****************************

  /**
   * Creates an instance from a list of maps.
   * 
   * @param list
   *          the maps providing the values.
   * @return the instantiated specification for subordinated documents.
   */
  public static final SubdocumentsSpecification fromList(
      final List<Map<String, Object>> list) {
    final SubdocumentsSpecification specification =
        new SubdocumentsSpecification();
    // Entries are added in list order and duplicates are kept; a null list throws
    // NullPointerException.
    for (final Map<String, Object> map : list) {
      final DocumentSpecification documentSpecification =
          DocumentSpecification.fromMap(map);
      specification.add(documentSpecification);
    }
    return specification;
  }

  // ****************************** Instance Methods **************************

  // --- bean methods ---------------------------------------------------------

  /**
   * Adds a specification to this instance.
   * 
   * @param specification
   *          a specification for a document.
   */
  public void add(final DocumentSpecification specification) {
    documentSpecifications.add(specification);
  }

  @Override
  public Iterator<DocumentSpecification> iterator() {
    // Exposes the backing list's iterator, so remove() on it changes this specification.
    return documentSpecifications.iterator();
  }
}
